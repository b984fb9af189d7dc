package app.model

import app.maps.RoutingVectorSources
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.project.map.MapRoyalty

/**
 * The user's offline maps as snippets, which of them this device holds, and the user's maps.
 */
class OfflineMapsValue(
    val routingSources: List<RoutingVectorSources>,
    val snippets: List<OoiSnippet>,
    val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
) {

    /**
     * The offline maps held here whose tiles come from the template's source (any source for an
     * empty template) and that cover part of the box.
     */
    fun snippetsFor(templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> =
        snippets.filter { snippet ->
            val data = snippet.offlineData() ?: return@filter false
            data.localOfflineMapId != null && data.servesTemplate(templateUrl) &&
                data.offlineMap.boundingBoxes.any { it.overlaps(boundingBox) }
        }

    /** The base maps of the offline maps held here whose tiles come from the template's source. */
    fun royaltiesFor(templateUrl: String): List<MapRoyalty> =
        snippets.mapNotNull { it.offlineData()?.takeIf { data -> data.localOfflineMapId != null && data.servesTemplate(templateUrl) } }
            .mapNotNull { it.offlineMap.mapConfig?.name }
            .distinct()
            .map { name -> MapRoyalty(name, routingSources.firstOrNull { it.map.name == name }?.map?.title) }

    fun hasOffline(id: String): Boolean = offlineIdCollection.localIds.containsKey(id)

    fun offlineIdFor(id: String): String? = offlineIdCollection.localIds[id]

    /** The offline maps held here, or all the user's offline maps. */
    fun offlineCount(downloadedOnly: Boolean): Int =
        if (downloadedOnly) offlineIdCollection.localIds.size else snippets.size

    private fun OoiSnippet.offlineData() = (this as? OtherSnippet)?.data as? OfflineMapSnippetData

    /** A tile URL of the template ({z}, {x} and {y} being numbers) matches one of the patterns. */
    private fun OfflineMapSnippetData.servesTemplate(templateUrl: String): Boolean {
        if (templateUrl.isEmpty()) return true
        val tileUrl = templateUrl.replace("{z}", "0").replace("{x}", "0").replace("{y}", "0")
        return sourcesRegex.any { Regex(it).matches(tileUrl) }
    }

    private fun BoundingBox.overlaps(other: BoundingBox): Boolean =
        southWest.latitude <= other.northEast.latitude && other.southWest.latitude <= northEast.latitude &&
            southWest.longitude <= other.northEast.longitude && other.southWest.longitude <= northEast.longitude
}
