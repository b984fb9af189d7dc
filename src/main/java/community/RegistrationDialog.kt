package community

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.content.RegistrationFragment
import app.dialogs.AppDialogFragment
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.thueringerwald.R
import dialogs.EventListener

/**
 * Offers registration to a user who is not logged in. "Register" opens the registration in the
 * community section, "Log in" the community section;
 * either way the offer counts as shown, and closing it sends its EventListener event.
 */
class RegistrationDialog : AppDialogFragment() {

    private val loginFirst get() = requireArguments().getBoolean(ARG_LOGIN_FIRST)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        RegistrationPrompt(requireContext()).markShown()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.registration__title)
            .setMessage(R.string.registration__text)
            .setPositiveButton(if (loginFirst) R.string.registration__login else R.string.registration__register) { _, _ ->
                val listener = activity as? ContentFragment.ContentListener
                val registration = if (loginFirst) null else RegistrationFragment.newInstance(OAX(requireContext()), null)
                listener?.navigateTo("community")
                registration?.let { listener?.openFragment(it, null) }
            }
        if (requireArguments().getBoolean(ARG_SKIPPABLE)) {
            builder.setNegativeButton(R.string.registration__later, null)
        }
        isCancelable = requireArguments().getBoolean(ARG_SKIPPABLE)
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        EventListener.send(requireContext(), RegistrationDialog::class.java)
    }

    companion object {
        private const val ARG_SKIPPABLE = "skippable"
        private const val ARG_LOGIN_FIRST = "login_first"

        /**
         * @param skippable whether the user may close the offer without registering
         * @param loginFirst whether the offer leads to logging in rather than registering
         */
        @JvmStatic
        fun newInstance(skippable: Boolean, loginFirst: Boolean): RegistrationDialog = RegistrationDialog().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SKIPPABLE, skippable)
                putBoolean(ARG_LOGIN_FIRST, loginFirst)
            }
        }
    }
}
