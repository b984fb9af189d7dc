package app.support

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet

/**
 * Offline maps as snippets for lists and the map.
 */
object OfflineSnippets {

    /**
     * The map's snippet, at the centre of its first area; with the region that holds its tiles on
     * this device and the patterns of their URLs, if any. Null for a map without a base map.
     */
    @JvmStatic
    fun createSnippet(
        @Suppress("UNUSED_PARAMETER") context: Context,
        offlineMap: OfflineMap,
        region: Pair<OfflineRegion, Set<String>>?
    ): OtherSnippet? {
        if (offlineMap.mapConfig == null) return null
        val point = offlineMap.boundingBoxes.firstOrNull()?.let {
            ApiLocation((it.southWest.latitude + it.northEast.latitude) / 2, (it.southWest.longitude + it.northEast.longitude) / 2)
        }
        val data = OfflineMapSnippetData(offlineMap, region?.first?.id?.toString(), region?.second.orEmpty())
        return OtherSnippet(offlineMap.id, offlineMap.title, point, data)
    }
}
