package app.support

import android.app.Activity
import android.view.View
import android.widget.TextView

/** Gives the view the activity's window insets, so it may lay itself out under the bars. */
fun Activity?.addViewToActivity(view: View) {
    this?.window?.decorView?.let { view.fitsSystemWindows = it.fitsSystemWindows }
}

/** Sets the text, or clears the view for none, without moving the cursor when it is the same. */
fun setTextOrEmpty(view: TextView?, text: CharSequence?) {
    if (view != null && view.text.toString() != (text ?: "").toString()) view.text = text ?: ""
}
