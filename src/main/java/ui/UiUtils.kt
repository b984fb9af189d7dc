package ui

import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Checks shared by several screens.
 */
object UiUtils {

    /** Tells whether a user is logged in, once the server has answered. */
    @JvmStatic
    fun checkLogin(fragment: Fragment, callback: (Boolean) -> Unit) {
        loadUser(fragment) { user -> callback(user != null) }
    }

    /** The logged-in user as the server knows it now; null while nobody is logged in. */
    @JvmStatic
    fun loadUser(fragment: Fragment, callback: (User?) -> Unit) {
        val request = RepositoryManager.instance(fragment.requireContext()).userProfile
            .load(UserProfileRepository.userProfileDefaultLocalId())
        if (request == null) {
            callback(null)
        } else {
            request.async { user -> if (fragment.isAdded) callback(user) }
        }
    }
}
