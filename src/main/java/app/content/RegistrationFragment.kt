package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

/**
 * Registration for the community.
 */
class RegistrationFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = super.getModuleTitle() ?: getString(R.string.registration__title)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.registration__text))

    companion object {
        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") sdk: OAX, title: String?): RegistrationFragment = RegistrationFragment().apply {
            arguments = Bundle().apply { putString("module_title", title) }
        }
    }
}
