/*
 * Downloads and removes the tiles of offline maps through the Mapbox offline manager and reports
 * each step as an app-local broadcast built by OfflineDownloadState. download merges the map's
 * bounding boxes into one region, stores the map and its tile URL patterns as the region's
 * metadata, and lets a DownloadObserver send progress and record the region id in the repository
 * once the download completes. remove clears that record first, then finds regions by the map id
 * in their metadata and deletes them.
 */
package com.zendelix.showcase.offline

import android.app.Application
import app.extensions.GeocodeUtils
import app.maps.RoutingVectorSources
import com.fasterxml.jackson.databind.node.ObjectNode
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap

/**
 * The tiles of offline maps on this device: a download puts them into a region of the offline
 * store, with the map (and the patterns of its tile URLs) as the region's "offline_map" metadata.
 * Each step is broadcast as an [OfflineDownloadState].
 */
object LocalOfflineMaps {

    /**
     * Zoom range of every downloaded region; each extra level about quadruples the number of
     * tiles.
     */
    private const val MIN_ZOOM = 8.0
    private const val MAX_ZOOM = 14.0

    /** Downloads the tiles of the map's areas in the given base map and style. */
    @JvmStatic
    fun download(application: Application, offlineMap: OfflineMap, sources: RoutingVectorSources) {
        // All boxes merge into one box spanning their corners, so separate areas also fetch the
        // tiles between them; when build yields null the download ends without any broadcast.
        val box = BoundingBox.builder().points(offlineMap.boundingBoxes.flatMap { listOf(it.southWest, it.northEast) }).build() ?: return
        val definition = OfflineTilePyramidRegionDefinition(
            sources.getStyleUrl(application), GeocodeUtils.toMapboxBounds(box), MIN_ZOOM, MAX_ZOOM, application.resources.displayMetrics.density
        )
        val mapper = ObjectMappers.getSharedMapper()
        val metadata = mapper.createObjectNode()
        // remove later finds regions by offline_map.id in this metadata.
        metadata.set<ObjectNode>("offline_map", mapper.valueToTree<ObjectNode>(offlineMap).apply {
            // Stored with "\d+" escaped as "\\d+"
            val patterns = putArray("sources_regex")
            // Sources without a URL add no pattern.
            sources.vectorSources.mapNotNull { it.url }.forEach { patterns.add(tilePattern(it).replace("\\d+", "\\\\d+")) }
        })
        OfflineManager.getInstance(application).createOfflineRegion(definition, mapper.writeValueAsBytes(metadata),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    offlineRegion.setObserver(DownloadObserver(application, offlineMap.id, offlineRegion))
                    // Setting STATE_ACTIVE starts the download, and progress reaches
                    // DownloadObserver from then on.
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                override fun onError(error: String) {
                    // A region that could not be created is reported with no local id and progress
                    // 0.
                    send(application, OfflineDownloadState.ACTION_FAIL, offlineMap.id, null, 0)
                }
            })
    }

    /** Removes the map's tiles from this device. */
    @JvmStatic
    fun remove(application: Application, offlineMap: OfflineMap?) {
        val id = offlineMap?.id ?: return
        // The repository forgets the local copy before any region is found, and also when listing
        // fails.
        RepositoryManager.instance(application).offlineMaps.setLocalId(id, null)
        OfflineManager.getInstance(application).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) {
                // Matching by the metadata id removes every region of this map; a region without
                // readable metadata is skipped.
                val regions = offlineRegions.orEmpty().filter { OfflineStorage.regionJson(it)?.path("offline_map")?.path("id")?.asText() == id }
                OfflineMapsHelper.delete(regions) { send(application, OfflineDownloadState.ACTION_CANCEL, id, null, 0) }
            }

            // A listing error sends no broadcast, though the local id was already cleared.
            override fun onError(error: String) {}
        })
    }

    /** The tile URLs of a vector source, e.g. ".../tiles/outdoor/12/2170/1388.pbf". */
    private fun tilePattern(sourceUrl: String) = ".*" + Regex.escape(sourceUrl) + "/\\d+/\\d+/\\d+.*"

    private fun send(application: Application, action: String, offlineMapId: String, localMapId: Long?, progress: Int) {
        // setPackage limits the broadcast to receivers in this app.
        application.sendBroadcast(OfflineDownloadState.intent(action, offlineMapId, localMapId, progress).setPackage(application.packageName))
    }

    private class DownloadObserver(
        private val application: Application,
        private val offlineMapId: String,
        private val region: OfflineRegion
    ) : OfflineRegion.OfflineRegionObserver {

        override fun onStatusChanged(status: OfflineRegionStatus) {
            // On completion the region is set inactive, its id saved as the map's local id, and
            // 100 sent.
            if (status.isComplete) {
                region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                RepositoryManager.instance(application).offlineMaps.setLocalId(offlineMapId, region.id.toString())
                send(application, OfflineDownloadState.ACTION_SUCCESS, offlineMapId, region.id, 100)
            } else {
                // Whole percent of completed over required resources, with required at least 1 so
                // no division by zero; 37 of 120 gives 30.
                val progress = (100 * status.completedResourceCount / status.requiredResourceCount.coerceAtLeast(1)).toInt()
                send(application, OfflineDownloadState.ACTION_PROGRESS, offlineMapId, region.id, progress)
            }
        }

        override fun onError(error: OfflineRegionError) {
            // The region's download state is left as it is here, unlike the tile limit case below.
            send(application, OfflineDownloadState.ACTION_FAIL, offlineMapId, region.id, 0)
        }

        override fun mapboxTileCountLimitExceeded(limit: Long) {
            // Exceeding the tile limit stops the download before the failure is sent.
            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
            send(application, OfflineDownloadState.ACTION_FAIL, offlineMapId, region.id, 0)
        }
    }
}
