package com.zendelix.framework.views

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.zendelix.thueringerwald.R

/**
 * A button row: a text (android:text in a layout), a count, a sub text below it and an action icon
 * at its end, above a container for further rows. A subclass builds it in [initialize].
 */
open class SelectionButton(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val layoutText: CharSequence? = attrs?.let {
        context.obtainStyledAttributes(it, intArrayOf(android.R.attr.text)).run { getText(0).also { recycle() } }
    }

    constructor(context: Context) : this(context, null) {
        initialize(context)
    }

    /** A row from a layout is built once it is inflated. */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initialize(context)
        setText(layoutText)
    }

    /** Inflates the row. */
    open fun initialize(context: Context) {
        orientation = VERTICAL
        View.inflate(context, R.layout.view_selection_button, this)
    }

    fun setText(text: CharSequence?) {
        findViewById<TextView>(R.id.selection_button_text).text = text
    }

    /** The icon at the row's start, tinted with the colour. */
    fun setIcon(icon: Drawable, @ColorInt color: Int) {
        findViewById<TextView>(R.id.selection_button_text)
            .setCompoundDrawablesWithIntrinsicBounds(icon.mutate().apply { setTint(color) }, null, null, null)
    }

    /** The text below the row's text, e.g. what is chosen; none hides it. */
    fun setSubText(text: CharSequence?) {
        findViewById<TextView>(R.id.selection_button_subtext).apply {
            this.text = text
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** Shows the count with its quantity text, e.g. "3" and "entries". */
    fun setCount(count: String, quantityText: CharSequence) {
        findViewById<TextView>(R.id.selection_button_count).apply {
            text = "$count $quantityText"
            visibility = View.VISIBLE
        }
    }

    /** The icon, tinted with the colour, and what a tap on it does. */
    fun setActionIcon(@DrawableRes icon: Int, listener: OnClickListener?, @ColorRes tint: Int) {
        findViewById<ImageView>(R.id.selection_button_action).apply {
            setImageResource(icon)
            setColorFilter(ContextCompat.getColor(context, tint))
            setOnClickListener(listener)
        }
    }
}
