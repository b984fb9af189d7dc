package com.zendelix.showcase.offline

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers

/**
 * The app's side of the offline store: the metadata it keeps with each region, and the regions
 * it is done with.
 */
object OfflineStorage {

    /** The region's metadata as JSON; null when it is none. */
    @JvmStatic
    fun regionJson(region: OfflineRegion): JsonNode? = try {
        ObjectMappers.getSharedMapper().readTree(region.metadata)
    } catch (e: Exception) {
        null
    }

    /** Removes the regions of these ids from the offline store. */
    @JvmStatic
    fun saveRegionIds(context: Context, regionIds: List<String>) {
        if (regionIds.isEmpty()) return
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                OfflineMapsHelper.delete(offlineRegions.orEmpty().filter { it.id.toString() in regionIds }) {}
            }

            override fun onError(error: String) {}
        })
    }
}
