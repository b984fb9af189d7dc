package pro

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment
import app.obbetro.ObbeTroSheet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R

/**
 * Tells that a feature needs a PRO membership and offers the membership sheet.
 */
class ProUpsellDialog : AppDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.community_pro_headline)
        .setPositiveButton(R.string.purchase_proMember_none) { _, _ ->
            (parentFragment as? BaseFragment)?.presentFragment(ObbeTroSheet.newInstance(), null)
        }
        .setNegativeButton(R.string.button_maybe_later, null)
        .create()

    companion object {
        @JvmStatic
        fun newInstance(): ProUpsellDialog = ProUpsellDialog()
    }
}
