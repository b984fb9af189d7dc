package app.maps

import com.zendelix.sdk.objects.project.map.MapConfiguration

/**
 * A base map of the project as routing sees it: the vector sources its data comes from.
 */
class RoutingVectorSources(val map: MapConfiguration.BaseMap) {

    val vectorSources: List<MapConfiguration.VectorSource>
        get() = map.vectorSources
}
