package app.maps

import android.app.Application
import app.utils.SingletonHolder
import com.mapbox.mapboxsdk.offline.OfflineManager

/**
 * The map data the app keeps on the device besides the downloaded regions: the tiles cached while
 * browsing.
 */
class OfflineMaps private constructor(application: Application) {

    private val offlineManager = OfflineManager.getInstance(application)

    /** Deletes the tiles cached while browsing; the downloaded regions stay. */
    fun clear() {
        offlineManager.clearAmbientCache(null)
    }

    companion object : SingletonHolder<OfflineMaps, Application>(::OfflineMaps)
}
