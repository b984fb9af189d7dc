package ui

import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import androidx.fragment.app.Fragment

/**
 * Checks shared by several screens.
 */
object UiUtils {

    /** Tells whether a user is logged in, once the server has answered. */
    @JvmStatic
    fun checkLogin(fragment: Fragment, callback: (Boolean) -> Unit) {
        val request = RepositoryManager.instance(fragment.requireContext()).userProfile
            .load(UserProfileRepository.userProfileDefaultLocalId())
        if (request == null) {
            callback(false)
        } else {
            request.async { user -> if (fragment.isAdded) callback(user != null) }
        }
    }
}
