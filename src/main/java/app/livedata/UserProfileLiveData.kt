/*
 * Feeds the user profile from the SDK's user profile repository under its default local id into
 * the OoiDetailViewModel base, together with intent filters for profile update broadcasts and for
 * both sync manager reset actions. The private constructor is reached only through the companion
 * holder, and edits go through applyChanges, which returns a newly built User.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import app.utils.SingletonHolder

/**
 * Load the user profile (and changes to it).
 */
class UserProfileLiveData private constructor(application: Application) :
        OoiDetailViewModel<User>(application,
                RepositoryManager.instance(application).userProfile,
                null,
                UserProfileRepository.userProfileDefaultLocalId(),
                null,
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
        ) {

    companion object : SingletonHolder<UserProfileLiveData, Application>(::UserProfileLiveData)

    // Edited user profile data is never saved directly.
    override val canSaveDirectly: Boolean get() {
        /**
         * Edits are only applied to the returned copy built in applyChanges.
         */
        return false
    }

    /**
     * The block runs on a builder made from data, so its changes reach the caller only through the
     * User that build() returns.
     */
    override fun applyChanges(data: User, block: OoiDetailedBuilder<*, *>.() -> Unit): User {
        val builder = data.newBuilder()
        builder.block()

        return builder.build()
    }

}
