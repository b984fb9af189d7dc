/*
 * Builds the login form in code. On the positive button it writes the credentials to the default
 * shared preferences and only then starts an asynchronous load of the default user profile. The
 * async result decides the outcome: a null user removes the stored credentials and shows a failure
 * toast, while a user triggers a user-profile sync and opens the optional redirect. logOut removes
 * the same key and requests the same sync.
 */
package community

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.dialogs.AppDialogFragment
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * Logs the user in with e-mail and password. The credentials are kept only when the server
 * accepts them; then the user's observers load the user and the section named as redirect opens.
 */
class LoginDialog : AppDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The form gets this padding on the sides, half of it on top and none at the bottom; for
        // example, 72 px on the sides gives 36 px on top.
        val padding = DimensionUtils.dpToPx(requireContext(), 24f)
        val email = EditText(requireContext()).apply {
            setHint(R.string.login__email)
            // The password variation masks the typed text; each variation takes effect only
            // together with TYPE_CLASS_TEXT.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val password = EditText(requireContext()).apply {
            setHint(R.string.login__password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val form = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(email)
            addView(password)
        }
        // The field texts are read at the moment the button is pressed and are passed as typed.
        // The negative button has no listener and only closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.login__title)
            .setView(form)
            .setPositiveButton(R.string.login__submit) { _, _ -> logIn(email.text.toString(), password.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun logIn(email: String, password: String) {
        // The application context, activity and redirect are captured here because the async
        // callback may run after the dialog has closed, when requireContext() would throw.
        val context = requireContext().applicationContext
        val activity = activity
        val redirect = arguments?.getString(ARG_REDIRECT)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit().putString(OABase.PREFERENCE_CREDENTIALS, "$email:$password").apply()
        RepositoryManager.instance(context).userProfile
            .load(UserProfileRepository.userProfileDefaultLocalId())
            ?.async { user ->
                if (user == null) {
                    // Removing the key undoes the write made before the load, so rejected
                    // credentials are not kept.
                    preferences.edit().remove(OABase.PREFERENCE_CREDENTIALS).apply()
                    Toast.makeText(context, R.string.login__failed, Toast.LENGTH_LONG).show()
                } else {
                    RepositoryManager.instance(context).requestSync(Repository.Type.USER_PROFILE)
                    // Uses the activity captured before the load; navigation happens only if that
                    // activity is a ContentListener.
                    if (redirect != null) (activity as? ContentFragment.ContentListener)?.navigateTo(redirect)
                }
            }
    }

    companion object {
        private const val ARG_REDIRECT = "redirect"

        /** Forgets the credentials; the user's observers hear that nobody is logged in. */
        @JvmStatic
        fun logOut(context: Context) {
            // Removes the same key that logIn writes, then requests the same user-profile sync as
            // a successful login.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(OABase.PREFERENCE_CREDENTIALS).apply()
            RepositoryManager.instance(context).requestSync(Repository.Type.USER_PROFILE)
        }

        /** @param redirect the identifier of the section to open after logging in */
        @JvmStatic
        @JvmOverloads
        fun newInstance(redirect: String? = null): LoginDialog = LoginDialog().apply {
            // A null redirect is stored as null and read back as null, so no section opens after
            // logging in.
            arguments = Bundle().apply { putString(ARG_REDIRECT, redirect) }
        }
    }
}
