/*
 * Holds one offline-map snippet for a detail screen and republishes it, paired with its
 * offline-map data, whenever it changes. Every assignment to mapSnippet goes through the
 * SnippetObserver delegate, which writes snippetAndData, so initialize, the download-state
 * handler, renaming and local removal all publish by reassigning the snippet. initialize must run
 * first, and it also follows the user-map cache to pick the matching routing download. deleteMap
 * reports its progress through a separate DetailState LiveData.
 */
package app.crop

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.observeValue
import app.livedata.UserMapsLiveData
import app.maps.RoutingVectorSources
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.offline.LocalOfflineMaps
import com.zendelix.showcase.offline.OfflineDownloadState
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class OfflineMapDetailViewModel(application: Application) : AndroidViewModel(application) {
    enum class DetailState {
        IDLE,
        BUSY,
        DELETED
    }

    private val state = MutableLiveData<DetailState>().apply { value = DetailState.IDLE }

    private val snippetAndData = MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>?>()
    /**
     * Delegated so that every write triggers afterChange and refreshes snippetAndData, even when
     * the same value is written again, because ObservableProperty does not compare old and new
     * values.
     */
    private var mapSnippet: OtherSnippet? by SnippetObserver(null, this)
    private var activeDownload: RoutingVectorSources? = null

    fun initialize(arguments: Bundle?) {
        // A second call, for example after a configuration change, returns here, so the user-map
        // observer is not registered again.
        if (mapSnippet != null) {
            return
        }

        mapSnippet = arguments?.let { BundleUtils.getOoiSnippet(it, "ooi_snippet") } as? OtherSnippet
            ?: throw IllegalArgumentException("Must be started with a valid OfflineMapSnippet")

        if (mapSnippet?.data !is OfflineMapSnippetData) {
            throw IllegalArgumentException("Must be started with a valid OfflineMapSnippet")
        }

        UserMapsLiveData.instance(getApplication()).let { liveData ->
            liveData.observeValue { userMaps ->
                val localData = mapSnippet?.data as? OfflineMapSnippetData

                activeDownload = userMaps.findSelectedMap(
                    getApplication(),
                    localData?.offlineMap?.mapConfig?.name,
                    localData?.offlineMap?.mapConfig?.style
                )

                // Falls back to matching by name alone when no download matches both the name and
                // the style of the map config.
                if (activeDownload == null) {
                    activeDownload = userMaps.findSelectedMap(getApplication(), localData?.offlineMap?.mapConfig?.name, null)
                }

                // Re-assigning publishes the snippet again to the observers
                mapSnippet = mapSnippet
            }
        }
    }

    fun onOfflineDownloadStateChanged(offlineDownloadState: OfflineDownloadState) {
        // Ignores events for another map, while an event with no offlineMapId is treated as one
        // for this map.
        if (offlineDownloadState.offlineMapId != null && offlineDownloadState.offlineMapId != mapSnippet?.id) {
            return
        }

        val localData = mapSnippet?.data as? OfflineMapSnippetData ?: return

        // Reloads the map record so the snippet carries current data; a null result leaves the
        // snippet unchanged.
        RepositoryManager.instance(getApplication()).offlineMaps.load(mapSnippet?.id).async {
            if (it != null) {
                // Stores the event's local map id as a string, or null when the event has none.
                val offlineMapData = localData.newBuilder().offlineMap(it).localOfflineMapId(offlineDownloadState.localMapId?.toString()).build()
                mapSnippet = mapSnippet?.newBuilder()?.data(offlineMapData)?.build()
            }
        }
    }

    fun renameMap(newTitle: String) {
        if (mapSnippet == null) {
            return
        }

        RepositoryManager.instance(getApplication()).offlineMaps.load(mapSnippet?.id).async {
            // When the load returns nothing, update receives null, and the snippet title changes
            // only if the update returns a map.
            val update = it?.newBuilder()?.title(newTitle)?.build()
            RepositoryManager.instance(getApplication()).offlineMaps.update(update).async { map ->
                if (map != null) {
                    mapSnippet = mapSnippet?.newBuilder()?.title(map.title)?.build()
                }
            }
        }
    }

    fun removeLocalMap() {
        val localData = mapSnippet?.data as? OfflineMapSnippetData

        // Nothing to remove when the map was never stored locally.
        if (localData == null || localData.localOfflineMapId == null) {
            return
        }

        // This effectively removes the local ID from the snippet
        LocalOfflineMaps.remove(getApplication(), localData.offlineMap)
        // Clearing localOfflineMapId keeps the published data in step with the removal.
        mapSnippet = mapSnippet
            ?.newBuilder()
            ?.data(localData.newBuilder().localOfflineMapId(null).build())
            ?.build()
    }

    fun deleteMap() {
        // Set synchronously before the request, so observers see BUSY at once.
        state.value = DetailState.BUSY

        RepositoryManager.instance(getApplication()).offlineMaps.deleteByIds(listOf(mapSnippet?.id)).async {
            // DELETED only when exactly one id comes back; a null result or a list of any other
            // size returns the state to IDLE.
            state.value = if ((it?.size ?: 0) == 1) DetailState.DELETED else DetailState.IDLE
        }
    }

    fun getSnippetAndData(): LiveData<Pair<OtherSnippet, OfflineMapSnippetData>?> = snippetAndData

    /**
     * Reads the published value, so it is null until a valid snippet has been set.
     */
    fun getSelectedId() = getSnippetAndData().value?.first?.id

    fun getState(): LiveData<DetailState> = state

    fun getDownload() = activeDownload

    private class SnippetObserver(initialValue: OtherSnippet?, private var viewModel: OfflineMapDetailViewModel) :
        ObservableProperty<OtherSnippet?>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: OtherSnippet?, newValue: OtherSnippet?) {
            val localData = newValue?.data as? OfflineMapSnippetData
            // Publishes null when the snippet is cleared or its data is not offline-map data, so
            // observers never get a snippet without its data.
            viewModel.snippetAndData.value = if (newValue != null && localData != null) {
                Pair(newValue, localData)
            } else {
                null
            }
        }
    }
}
