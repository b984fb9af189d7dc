package app.review

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R

/**
 * Asks the user to rate the app. However the dialog is closed, the parent fragment hears of it as
 * a [AppDialogFragment.DismissListener].
 */
class AppReview : AppDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.app_review_text)
        .setPositiveButton(android.R.string.ok, null)
        .create()

    /** Heard of in [onDismiss] alone. */
    override fun onCancel(dialog: DialogInterface) = Unit

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (parentFragment as? DismissListener)?.onDialogDismissed(this)
    }

    companion object {
        @JvmStatic
        fun requestReview(fragment: BaseFragment, tag: String) = fragment.showFragment(AppReview(), tag)
    }
}
