/*
 * Shows a fixed success alert whose single OK button only dismisses it.
 */
package purchase

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment
import com.zendelix.thueringerwald.R

/**
 * Thanks the user for a finished purchase.
 */
class PurchaseSuccessDialog : AppDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.purchase__success_title)
            .setMessage(R.string.purchase__success_text)
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        // Takes no arguments; all of the dialog's text comes from resources.
        @JvmStatic
        fun newInstance(): PurchaseSuccessDialog = PurchaseSuccessDialog()
    }
}
