package app.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.widget.Toast

import androidx.core.content.getSystemService

import com.zendelix.navigation.R

import utils.DimensionUtils

fun String.wrapEm() = "<em>" + this + "</em>"

fun String.wrapStrong() = "<strong>" + this + "</strong>"

/**
 * Example: "Go".wrapStrongAndEm() gives "<em><strong>Go</strong></em>".
 */
fun String.wrapStrongAndEm() = wrapStrong().wrapEm()

/**
 * Copy to clipboard with or without toast showing a hint.
 *
 * @param context any [Context] instance.
 * @param showToast a flag indicating if a toast is shown.
 */
fun String.copyToClipboard(context: Context, showToast: Boolean = true) {
    // Without a clipboard service nothing is copied and no toast is shown.
    val clipboard = context.getSystemService<ClipboardManager>() ?: return
    val clip = ClipData.newPlainText("text", this)

    clipboard.setPrimaryClip(clip)

    if (showToast) {
        val toast = Toast.makeText(context, R.string.action_copied_to_clipboard, Toast.LENGTH_SHORT)
        // Lifts the toast 90 dp above the bottom edge, converted to pixels for this device.
        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, DimensionUtils.dpToPx(context, 90f))
        toast.show()
    }
}
