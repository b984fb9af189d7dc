package util

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.zendelix.thueringerwald.R

/** The group's children, in order. */
fun ViewGroup.childViews(): List<View> = children.toList()

/** The look of a label before its value: smaller and grey. */
fun TextView.styleAsLabel() {
    textSize = 12f
    setTextColor(ContextCompat.getColor(context, R.color.oa_gray_27))
}
