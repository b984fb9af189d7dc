/*
 * Plays a haptic click or long press on the activity's window; any other context, or a null one
 * passed to click(), gives no feedback.
 */
package ui

import android.app.Activity
import android.content.Context
import android.view.HapticFeedbackConstants

/**
 * Haptic feedback on the activity's window.
 */
object Haptics {

    @JvmStatic
    fun click(context: Context?) = feedback(context, HapticFeedbackConstants.VIRTUAL_KEY)

    @JvmStatic
    fun longPress(context: Context) = feedback(context, HapticFeedbackConstants.LONG_PRESS)

    private fun feedback(context: Context?, constant: Int) {
        (context as? Activity)?.window?.decorView?.performHapticFeedback(constant)
    }
}
