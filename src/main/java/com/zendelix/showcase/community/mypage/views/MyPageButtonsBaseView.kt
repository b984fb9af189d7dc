package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.framework.views.SelectionButton
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * A list of my page: headers, buttons with an icon and a count, and plain text items.
 */
open class MyPageButtonsBaseView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /** A header (one view); with a separator it has a line above, round borders give it a rounded card look. */
    fun addHeader(@StringRes title: Int, showSeparator: Boolean, roundBorders: Boolean) {
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            if (showSeparator) {
                addView(View(context).apply { setBackgroundResource(R.color.framework__text) }, LayoutParams(LayoutParams.MATCH_PARENT, 1))
            }
            addView(textItem(title).apply {
                setTypeface(typeface, Typeface.BOLD)
                if (roundBorders) setBackgroundResource(R.drawable.my_page_header_background)
            })
        })
    }

    /** A button with the icon; its count is set later. */
    fun addButton(@StringRes title: Int, @DrawableRes icon: Int): SelectionButton = SelectionButton(context, null).also {
        it.initialize(context)
        it.setText(context.getString(title))
        it.findViewById<ImageView>(R.id.selection_button_action).setImageResource(icon)
        addView(it)
    }

    fun addTextItem(@StringRes title: Int): View = textItem(title).also { addView(it) }

    private fun textItem(@StringRes title: Int) = TextView(context).apply {
        val padding = DimensionUtils.dpToPx(context, 16f)
        setPadding(padding, padding, padding, padding)
        setTextColor(ContextCompat.getColor(context, R.color.framework__text))
        setText(title)
    }
}
