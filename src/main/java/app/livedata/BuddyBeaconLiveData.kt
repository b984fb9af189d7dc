/*
 * Keeps the latest location message of one buddy for one buddy beacon, fetching the buddy's
 * location history again on every intent it receives: sync-manager resets, or updates and deletes
 * for this beaconId. Each fetch cancels the previous request before starting a new one, and its
 * asynchronous result is pushed through setValue.
 */
package app.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.community.CommunityResult

class BuddyBeaconLiveData(
    application: Application,
    val beaconId: String,
    val buddyId: String

) : BroadcastLiveData<BuddyBeaconMessage>(
    application,
    arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId)
    )
) {
    /**
     * The pending history fetch, kept so the next intent can cancel it; it becomes null when
     * fetchLocationHistory returns null.
     */
    private var request: BaseRequest<CommunityResult<List<BuddyBeaconMessage>>?>? = null

    override fun requestSync() {
        // Asks for a sync of the whole BUDDY_BEACON repository, not only this beaconId.
        RepositoryManager.instance(context()).requestSync(Repository.Type.BUDDY_BEACON)
    }

    override fun onReceive(intent: Intent) {
        // The intent is not inspected, so every matching broadcast triggers the same refetch.
        request?.cancel()
        request = api().buddyBeacon()
            .fetchLocationHistory(listOf(buddyId))
            ?.apply { async { onLocationHistory(it) } }
    }

    private fun onLocationHistory(result: CommunityResult<MutableList<BuddyBeaconMessage>>?) {
        // Only the first message is published; a null result, null data or an empty list publishes
        // null.
        setValue(result?.data?.firstOrNull())
    }
}
