package community

import android.content.Context
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository

/**
 * Prepares the community features: fetches the logged-in user's profile. Blocks; call it off the
 * main thread.
 */
object Initializer {

    @JvmStatic
    fun initialize(context: Context) {
        RepositoryManager.instance(context).userProfile
            .load(UserProfileRepository.userProfileDefaultLocalId())
            ?.execute()
    }
}
