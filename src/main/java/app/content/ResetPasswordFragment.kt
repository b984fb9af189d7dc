package app.content

import android.os.Bundle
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

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.reset_password__text, requireArguments().getString(ARG_TOKEN)))

    companion object {
        private const val ARG_TOKEN = "token"

        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") sdk: OAX, token: String): ResetPasswordFragment = ResetPasswordFragment().apply {
            arguments = Bundle().apply { putString(ARG_TOKEN, token) }
        }
    }
}
