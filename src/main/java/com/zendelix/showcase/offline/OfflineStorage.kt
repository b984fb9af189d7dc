package com.zendelix.showcase.offline

import android.content.Context
import android.content.SharedPreferences
import com.fasterxml.jackson.databind.JsonNode
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.api.ObjectMappers

/**
 * The app's side of the offline store: the metadata it keeps with each region, and the regions
 * it is done with.
 */
object OfflineStorage {

    private const val PREFERENCES = "offline_storage"
    private const val KEY_REGIONS_TO_REMOVE = "regions_to_remove"

    /** The region's metadata as JSON; null when it is none. */
    @JvmStatic
    fun regionJson(region: OfflineRegion): JsonNode? = try {
        ObjectMappers.getSharedMapper().readTree(region.metadata)
    } catch (e: Exception) {
        null
    }

    /**
     * Keeps the ids of regions to remove, then removes each of those the store holds; an id is
     * forgotten once its region is gone, so a removal that fails is tried again next time.
     */
    @JvmStatic
    fun saveRegionIds(context: Context, regionIds: List<String>) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val pending = preferences.getStringSet(KEY_REGIONS_TO_REMOVE, null).orEmpty() + regionIds
        preferences.edit().putStringSet(KEY_REGIONS_TO_REMOVE, pending).commit()
        if (pending.isEmpty()) return
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                val held = offlineRegions.orEmpty().associateBy { it.id.toString() }
                pending.forEach { id ->
                    val region = held[id]
                    if (region == null) forget(preferences, id)
                    else region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                        override fun onDelete() {
                            forget(preferences, id)
                        }

                        override fun onError(error: String) {}
                    })
                }
            }

            override fun onError(error: String) {}
        })
    }

    private fun forget(preferences: SharedPreferences, id: String) = synchronized(this) {
        val pending = preferences.getStringSet(KEY_REGIONS_TO_REMOVE, null).orEmpty() - id
        preferences.edit().putStringSet(KEY_REGIONS_TO_REMOVE, pending).commit()
    }
}
