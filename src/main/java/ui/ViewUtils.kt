package ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * Views built in code: the action row of a snippet card, and facts about the screen.
 */
object ViewUtils {

    @JvmStatic
    fun createActionLayout(context: Context): ViewGroup = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    @JvmStatic
    fun createActionDivider(context: Context): View = View(context).apply {
        setBackgroundResource(R.color.oa_gray_27)
        layoutParams = LinearLayout.LayoutParams(DimensionUtils.dpToPx(context, 1f), DimensionUtils.dpToPx(context, 24f))
    }

    @JvmStatic
    fun createActionButton(context: Context, @StringRes text: Int): View = TextView(context).apply {
        setText(text)
        val padding = DimensionUtils.dpToPx(context, 12f)
        setPadding(padding, padding, padding, padding)
        setTextColor(ContextCompat.getColor(context, R.color.customer_colors__accent))
        isClickable = true
    }

    /** A panel over the screen: a bar with its title and a back button that closes it, and below the content added. */
    @JvmStatic
    fun createPanel(context: Context, title: CharSequence?, close: () -> Unit): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.color.framework__surface)
        isClickable = true
        addView(Toolbar(context).apply {
            this.title = title
            setNavigationIcon(R.drawable.ic_navigation_back)
            setNavigationOnClickListener { close() }
        })
    }

    /** The map's buttons take the map style's colours. */
    @JvmStatic
    fun hasTintedMapButtons(@Suppress("UNUSED_PARAMETER") context: Context): Boolean = true

    /** A screen less than 600dp high. */
    @JvmStatic
    fun isCompactScreen(context: Context): Boolean = context.resources.configuration.screenHeightDp < 600
}
