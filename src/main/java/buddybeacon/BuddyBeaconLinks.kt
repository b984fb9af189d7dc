package buddybeacon

import app.content.WebViewFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

/**
 * Links that someone shared to let others follow their live position.
 */
object BuddyBeaconLinks {

    /** Opens the shared position page in the app. */
    @JvmStatic
    fun startFollowing(fragment: ModuleFragment, url: String) {
        (fragment.activity as? BaseFragment.NavigationHost)?.showFragment(
            WebViewFragment.newInstance(null, fragment.getString(R.string.buddy_beacon__title), url), null
        )
    }
}
