package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * A card of tool buttons, one above the other, each named by its tag. Taps reach the listener only
 * while the card itself is clickable.
 */
class ToolsCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface ActionListener {
        fun onToolClicked(tag: String)
    }

    var actionListener: ActionListener? = null

    init {
        orientation = VERTICAL
        setBackgroundResource(R.color.customer_colors__app_bar)
    }

    /** Adds a tool; a separated one has a line below it. */
    fun addTool(@DrawableRes icon: Int, tag: String, separated: Boolean = false) {
        val padding = DimensionUtils.dpToPx(context, 12f)
        addView(ImageView(context).apply {
            setImageResource(icon)
            setPadding(padding, padding, padding, padding)
            this.tag = tag
            contentDescription = tag
            setOnClickListener { if (this@ToolsCardView.isClickable) actionListener?.onToolClicked(tag) }
        })
        if (separated) {
            addView(View(context).apply { setBackgroundResource(R.color.oa_white) }, LayoutParams(DimensionUtils.dpToPx(context, 48f), DimensionUtils.dpToPx(context, 1f)))
        }
    }

    fun findTool(tag: String): View? = findViewWithTag(tag)
}
