/*
 * Builds a community form with first name, last name, email and password fields, and sends the
 * typed values to the server's registration. The answer is shown in the form. A null answer shows
 * the failure text; anything else shows the done text with the email filled in.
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
 * Registration for the community: the server keeps the new account and mails the link that
 * activates it.
 */
class RegistrationFragment : ModuleFragment() {

    /**
     * A module title argument wins over the default registration title.
     */
    override fun getModuleTitle(): CharSequence = super.getModuleTitle() ?: getString(R.string.registration__title)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        CommunityForm(
            container.context, getString(R.string.registration__text), R.string.registration__register,
            R.string.registration__first_name to InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            R.string.registration__last_name to InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
            R.string.login__email to InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            R.string.login__password to InputType.TYPE_TEXT_VARIATION_PASSWORD
        ).apply {
            // Values arrive in field order, so this destructuring order must match the order of
            // the pairs above.
            onSubmit { (firstName, lastName, email, password) ->
                OAX(context).communityX().register(firstName, lastName, email, password).async { answer ->
                    showResult(if (answer == null) context.getString(R.string.registration__failed) else context.getString(R.string.registration__done, email))
                }
            }
        }

    companion object {
        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") sdk: OAX, title: String?): RegistrationFragment = RegistrationFragment().apply {
            // Only the title goes into the arguments. A null title leads to the default title.
            arguments = Bundle().apply { putString("module_title", title) }
        }
    }
}
