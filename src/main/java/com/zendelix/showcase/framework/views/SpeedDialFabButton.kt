package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * A floating action button with the entries of a speed dial above it, each a title and an icon.
 */
class SpeedDialFabButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val items = LinearLayout(context).apply { orientation = VERTICAL; gravity = Gravity.END }
    private val fab = FloatingActionButton(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.END
        addView(items)
        addView(fab)
    }

    fun setFabImageResource(@DrawableRes resource: Int) {
        fab.setImageResource(resource)
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        fab.setOnClickListener(listener)
    }

    /**
     * Adds an entry above the earlier ones; an active entry is shown selected, a pro entry is
     * marked as such, and without [showTitle] only the icon shows. Returns the entry's view.
     */
    fun addItem(title: CharSequence?, icon: Drawable?, active: Boolean, showTitle: Boolean, pro: Boolean, onClick: (View) -> Unit): View =
        TextView(context).apply {
            val padding = DimensionUtils.dpToPx(context, 8f)
            setPadding(padding, padding, padding, padding)
            text = if (!showTitle) null else if (pro) context.getString(R.string.speed_dial__pro, title) else title
            setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null)
            compoundDrawablePadding = padding
            isSelected = active
            setBackgroundColor(ContextCompat.getColor(context, if (active) R.color.framework__selected_row else R.color.framework__surface))
            setOnClickListener(onClick)
            items.addView(this, 0)
        }

    /** On tablets the entries stand left of the button. */
    fun applyTabletLayout() {
        orientation = HORIZONTAL
    }
}
