package com.zendelix.showcase.offline

import android.app.Application
import app.maps.UserMaps
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion

/**
 * Keeps the downloaded map regions in line with the maps the user's membership level allows.
 */
object OfflineMapsHelper {

    /**
     * When the level changed, deletes the downloaded regions whose map (the "offline_map" of the
     * region's metadata) is not among the user's maps; regions of no known map stay. Then calls
     * [callback], also when the regions cannot be listed.
     */
    @JvmStatic
    fun updateMaps(application: Application, maps: UserMaps, lastKnownLevel: Int, currentLevel: Int, callback: (Void?) -> Unit) {
        if (lastKnownLevel == currentLevel) {
            callback(null)
            return
        }
        val names = maps.configuration.maps.map { it.name }.toSet()
        OfflineManager.getInstance(application).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val lost = offlineRegions.orEmpty().filter { region -> mapName(region)?.let { it !in names } == true }
                delete(lost) { callback(null) }
            }

            override fun onError(error: String) {
                callback(null)
            }
        })
    }

    /** One after the other; a region that cannot be deleted is left. */
    internal fun delete(regions: List<OfflineRegion>, done: () -> Unit) {
        val region = regions.firstOrNull() ?: return done()
        region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() = delete(regions.drop(1), done)

            override fun onError(error: String) = delete(regions.drop(1), done)
        })
    }

    private fun mapName(region: OfflineRegion): String? =
        OfflineStorage.regionJson(region)?.path("offline_map")?.path("mapConfig")?.path("name")?.takeIf { it.isTextual }?.textValue()
}
