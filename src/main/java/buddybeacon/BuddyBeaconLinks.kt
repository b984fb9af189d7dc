package buddybeacon

import android.net.Uri
import app.content.WebViewFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

/**
 * Links that someone shared to let others follow their live position: .../bb/{user id}/{beacon id}.
 */
object BuddyBeaconLinks {

    /** Follows the beacon of the link in the app; a link without user and beacon opens as a page. */
    @JvmStatic
    fun startFollowing(fragment: ModuleFragment, url: String) {
        val segments = Uri.parse(url).pathSegments
        val beaconId = segments.lastOrNull()
        val buddyId = segments.getOrNull(segments.size - 2)?.takeIf { it != "bb" }
        val title = fragment.getString(R.string.buddy_beacon__title)
        val screen = if (beaconId == null || buddyId == null) {
            WebViewFragment.newInstance(null, title, url)
        } else {
            RepositoryManager.instance(fragment.requireContext()).buddyBeacons.follow(beaconId)
            BuddyBeaconFollowFragment.newInstance(title, beaconId, buddyId)
        }
        (fragment.activity as? BaseFragment.NavigationHost)?.showFragment(screen, null)
    }
}
