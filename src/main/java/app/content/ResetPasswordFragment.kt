/*
 * Shows a one-field password form whose intro text includes the reset token from the fragment's
 * arguments. Submitting sends the token and the typed password to the community API and shows
 * either success or failure in the form.
 */
package app.content

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

/**
 * Sets a new password with the token from a reset link.
 */
class ResetPasswordFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = getString(R.string.reset_password__title)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        // The token has to be set through newInstance; if it is missing, the !! throws while the
        // view is built.
        val token = requireArguments().getString(ARG_TOKEN)!!
        return CommunityForm(
            container.context, getString(R.string.reset_password__text, token), R.string.reset_password__submit,
            R.string.login__password to InputType.TYPE_TEXT_VARIATION_PASSWORD
        ).apply {
            // The form hands over its values in field order, so the single value is the password.
            // A null answer from the reset call counts as failure, and any other answer counts as
            // done.
            onSubmit { (password) ->
                OAX(context).communityX().resetPassword(token, password).async { answer ->
                    showResult(context.getString(if (answer == null) R.string.reset_password__failed else R.string.reset_password__done))
                }
            }
        }
    }

    companion object {
        private const val ARG_TOKEN = "token"

        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") sdk: OAX, token: String): ResetPasswordFragment = ResetPasswordFragment().apply {
            arguments = Bundle().apply { putString(ARG_TOKEN, token) }
        }
    }
}
