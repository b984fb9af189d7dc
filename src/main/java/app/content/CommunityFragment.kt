package app.content

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R

/**
 * The community section: the user's own page.
 */
class CommunityFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = getString(NavigationR.string.menu_community)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.community__text))

    companion object {
        @JvmStatic
        fun newInstance(): CommunityFragment = CommunityFragment()
    }
}
