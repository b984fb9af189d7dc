package app.livedata

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.showcase.offline.OfflineStorage
import app.extensions.chainPair
import app.support.OfflineSnippets
import app.model.OfflineMapsValue
import app.settings.PreferenceListeners
import app.utils.SingletonHolder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Provide a list of item ids that have already been downloaded, and quickly check if a certain
 * item is available.
 */
class OfflineMapsLiveData private constructor(application: Application) :
        CompositeLiveData<OfflineMapsValue?>(application),
        SharedPreferences.OnSharedPreferenceChangeListener {

    private val regionsSource = OfflineRegionsSource(application)
    private val userMapsSource = UserMapsLiveData.getInstance(application)

    init {
        // A change in either source recomputes the combined value.
        addSource(regionsSource) { invoke() }
        addSource(userMapsSource) { invoke() }
    }

    override fun onActive() {
        super.onActive()
        // Preference changes are only observed while there are active observers.
        PreferenceListeners.register(application, this)
    }

    override fun onInactive() {
        super.onInactive()
        PreferenceListeners.unregister(application, this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        invoke()
    }

    /**
     * Push down new value from combined sources and a preference changed action.
     */
    operator fun invoke() {
        // Nothing is emitted until both the regions and the user maps sources have a value.
        val maps = regionsSource.value ?: return
        // The user's routing sources determine the results
        val routingSources = userMapsSource.value?.routingVectors(application) ?: return

        value = OfflineMapsValue(routingSources, maps.snippets, maps.offlineIdCollection)

        // The broadcast goes out on every recomputation, including ones triggered only by a
        // preference change.
        LocalBroadcastManager.getInstance(application)
                .sendBroadcast(Intent("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"))
    }

    /**
     * Keep track of offline map regions and keep the repository items in sync.
     */
    internal inner class OfflineRegionsSource(application: Application) :
            RepositoryLiveData<OfflineMapsState>(application, *offlineRegionFilters) {
        private var failedAttempts = 0
        /**
         * Tied to the main looper, so a retried load() starts on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val loading = AtomicBoolean(false)

        override fun load() {
            // Overlapping loads are dropped, not queued. The flag is cleared only when the async
            // result arrives.
            if (loading.get()) {
                return
            }
            // Cancel pending retry
            handler.removeCallbacksAndMessages(null)

            loading.set(true)

            val repository = RepositoryManager.instance(sdk.context).offlineMaps

            // Chain loading the offline maps and their offline region ids
            repository.loadOfflineMaps()
                    .chainPair { repository.loadOfflineIdCollection(it) }
                    // Repair the offline item if metadata from both sources don't match
                    .chain {
                        val (offlineMaps, offlineIdCollection) = it

                        // fetchRegions blocks the calling thread for up to 20 seconds inside this
                        // block.
                        sdk.util().block {
                            val offlineManager = OfflineManager.getInstance(application)
                            val regions = fetchRegions(offlineManager) ?: return@block null

                            val regionsToRemove = mutableListOf<String>()
                            // Map offline map ids to offlineRegion
                            val regionsMap = mutableMapOf<String, Pair<OfflineRegion, Set<String>>>()

                            // Create the mapping for the offline ooi creation
                            regions.forEach { region ->
                                val offlineMapJson = OfflineStorage.regionJson(region)?.path("offline_map")
                                // Regions without an offline_map object are skipped. They are
                                // neither mapped nor queued for removal.
                                if (offlineMapJson?.isObject != true) {
                                    return@forEach // continue
                                }

                                val offlineMap = ObjectMappers.getSharedValidatingMapper()
                                        .convertValue(offlineMapJson, OfflineMap::class.java)
                                        ?: return@forEach // continue

                                val repositoryMap = offlineMaps.firstOrNull { it.id == offlineMap.id }

                                // Only regions whose offline map id is absent from the repository
                                // are queued for removal.
                                if (repositoryMap == null) {
                                    // Region without an offline map in the repository
                                    regionsToRemove.add(region.id.toString())
                                } else {
                                    // Create a set of the source regexes contained within the offline region
                                    val urls = offlineMapJson.path("sources_regex")
                                            .mapNotNull { it.takeIf { it.isTextual }?.textValue() }
                                            // Unescape "\\d+" back to "\d+"
                                            .fold(mutableSetOf<String>()) { acc, s ->
                                                acc.apply {
                                                    // The Kotlin literal "\\\\d+" is the text \\d+, and
                                                    // String.replace matches it literally rather than as
                                                    // a regex.
                                                    add(s.replace("\\\\d+", "\\d+"))
                                                }
                                            }
                                    // If two regions carry the same offline map id, the later one
                                    // replaces the earlier mapping.
                                    regionsMap[offlineMap.id] = region to urls
                                }
                            }

                            // Clean up regions that don't belong to any offline maps anymore
                            OfflineStorage.saveRegionIds(sdk.context, regionsToRemove)

                            // Repair offline maps devices array by adding/removing this device
                            val deviceId = sdk.util().uniqueDeviceId()

                            // Offline maps that have a local region but do not list this device
                            // get the device id added.
                            offlineMaps
                                    .filter { repositoryMap ->
                                        regionsMap.containsKey(repositoryMap.id)
                                                && !repositoryMap.devices.contains(deviceId)
                                    }
                                    .forEach { offlineMap ->
                                        val updatedOfflineMap = offlineMap.newBuilder()
                                                .devices(offlineMap.devices + deviceId)
                                                .build()
                                        repository.update(updatedOfflineMap).execute()
                                    }

                            // Offline maps with no usable local region lose this device id. This
                            // includes maps whose region JSON was missing or could not be parsed.
                            offlineMaps
                                    .filter { offlineMap ->
                                        !regionsMap.containsKey(offlineMap.id)
                                                && offlineMap.devices.contains(deviceId)
                                    }
                                    .forEach { offlineMap ->
                                        val updatedOfflineMap = offlineMap.newBuilder()
                                                .devices(offlineMap.devices - deviceId)
                                                .build()
                                        repository.update(updatedOfflineMap).execute()
                                    }

                            // Last step, create the ooi model for the offline map snippet
                            val snippets = mutableListOf<OoiSnippet>()

                            // Maps without a local region pass null here. Any map for which
                            // createSnippet returns null is left out of the snippets.
                            offlineMaps.forEach { offlineMap ->
                                val offlineSnippet = OfflineSnippets.createSnippet(sdk.context,
                                        offlineMap,
                                        regionsMap[offlineMap.id])
                                        ?: return@forEach // continue

                                snippets.add(offlineSnippet)
                            }

                            OfflineMapsState(snippets.toList(), offlineIdCollection)
                        }
                    }
                    .async { state ->
                        if (state == null) {
                            // Retry when we have no data
                            scheduleRetry()
                        } else {
                            // Cancel possible pending retry
                            handler.removeCallbacksAndMessages(null)
                            // A successful load resets the backoff, so the next failure waits
                            // 10000 ms again.
                            failedAttempts = 0
                        }
                        loading.set(false)
                        // A null result is still published. The outer invoke then returns early,
                        // because regionsSource.value is null.
                        value = state
                    }
        }

        /**
         * List all offline regions of the OfflineManager, waiting at most 20 seconds for the result.
         */
        fun fetchRegions(offlineManager: OfflineManager): Array<OfflineRegion>? {
            var allRegions: Array<OfflineRegion>? = null
            val latch = CountDownLatch(1)
            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    // A null list from a successful call becomes an empty array. This separates
                    // "no regions" from a failure, which returns null.
                    allRegions = offlineRegions ?: emptyArray()
                    latch.countDown()
                }

                override fun onError(error: String) {
                    latch.countDown()
                }
            })
            try {
                // Waits at most 20 seconds. On timeout, onError or interruption, allRegions is
                // still null, so the caller gets null and a retry is scheduled.
                latch.await(20000, TimeUnit.MILLISECONDS)
            } catch (ex: InterruptedException) {
                ex.printStackTrace()
            }

            return allRegions
        }

        private fun scheduleRetry() {
            // Prefix increment runs before the integer division, so the delay grows in steps.
            // Attempts 1 to 9 give (1 + 0) * 10000 = 10000 ms, attempts 10 to 19 give 20000 ms,
            // and attempt 25 gives 30000 ms.
            val delay = (1L + ++failedAttempts / 10L) * 10000L

            // Make sure we only schedule one retry
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(object : Runnable {
                override fun run() {
                    load()
                }
            }, delay)
        }
    }

    /**
     * The offline map snippets together with the offline local ids.
     */
    internal class OfflineMapsState(
            val snippets: List<OoiSnippet>,
            val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
    )

    companion object : SingletonHolder<OfflineMapsLiveData, Application>(::OfflineMapsLiveData) {

        /**
         * A list of simplified downloaded Ooi object that match a template (or all templates).
         * If no result is found, an empty list will be returned.
         */
        @JvmStatic
        fun getOfflineSnippets(context: Context, templateUrl: String,
                boundingBox: BoundingBox): List<OoiSnippet> {
            return getOfflineMapsLiveData(context)?.value
                    ?.snippetsFor(templateUrl, boundingBox)
                    ?: emptyList()
        }

        /**
         * A list of downloaded MapRoyalties that match a template (or all templates).
         * If no result is found, an empty list will be returned.
         */
        @JvmStatic
        fun getMapRoyalties(context: Context, templateUrl: String): List<MapRoyalty> {
            return getOfflineMapsLiveData(context)?.value
                    ?.royaltiesFor(templateUrl)
                    ?: emptyList()
        }

        /**
         * Get the singleton instance of this LiveData, or null if the application context is
         * not an Application instance.
         */
        @JvmStatic
        fun getOfflineMapsLiveData(context: Context): OfflineMapsLiveData? {
            return (context.applicationContext as? Application)?.let { getInstance(it) }
        }

        /**
         * @return true if there is any matching offline map available.
         */
        @JvmStatic
        fun hasOfflineMap(context: Context, ooiId: String): Boolean {
            // Compared with true, so a missing instance or an absent value counts as no offline
            // map.
            return getOfflineMapsLiveData(context)?.value?.hasOffline(ooiId) == true
        }

        /**
         * @return the offline local id if it is available, otherwise null.
         */
        @JvmStatic
        fun getOfflineId(context: Context, ooiId: String): String? {
            return getOfflineMapsLiveData(context)?.value?.offlineIdFor(ooiId)
        }

        /**
         * Count the offline items, 0 if there is no value yet.
         */
        @JvmStatic
        fun countOffline(context: Context, downloadedOnly: Boolean = true): Int {
            return getOfflineMapsLiveData(context)?.value?.offlineCount(downloadedOnly) ?: 0
        }
    }
}

/**
 * Reloads on any create, update or delete of an offline map, and when a download succeeds, is
 * cancelled or fails.
 */
private val offlineRegionFilters = arrayOf(
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
        Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
        IntentFilter().apply {
            addAction("com.zendelix.offline.DOWNLOAD_SUCCESS")
            addAction("com.zendelix.offline.DOWNLOAD_CANCEL")
            addAction("com.zendelix.offline.DOWNLOAD_FAIL")
        })
