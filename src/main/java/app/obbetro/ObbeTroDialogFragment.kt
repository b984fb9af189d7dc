package app.obbetro

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment

/**
 * A dialog that offers its free option on its button; the parent fragment, if it is a [Listener],
 * hears which button was pressed. Subclasses give the title and text.
 */
open class ObbeTroDialogFragment : AppDialogFragment() {

    enum class Button { FREE }

    interface Listener {
        fun onPublishDialogButton(dialogFragment: ObbeTroDialogFragment, button: Button)
    }

    protected open val titleRes: Int = 0
    protected open val textRes: Int = 0
    protected open val freeButtonRes: Int = android.R.string.ok

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .apply { if (titleRes != 0) setTitle(titleRes) }
        .setMessage(textRes)
        .setPositiveButton(freeButtonRes, null)
        .create().apply {
            // The listener decides whether the dialog closes.
            setOnShowListener {
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    (parentFragment as? Listener)?.onPublishDialogButton(this@ObbeTroDialogFragment, Button.FREE)
                }
            }
        }
}
