package app.extensions

import com.zendelix.sdk.modules.RoutingModule
import app.maps.RoutingVectorSources

/**
 * Creates a [Set] of routing sources by evaluating a [RoutingVectorSources].
 * If no routing sources are returned by [RoutingVectorSources] only
 * [RoutingModule.RoutingSource.OSM] is added to the set.
 */
internal fun RoutingVectorSources.routingSources(): Set<RoutingModule.RoutingSource> {
    return mutableSetOf<RoutingModule.RoutingSource>().apply {
        // Raw values that RoutingSource.from cannot map are dropped, so sources holding only
        // unknown values also fall back to OSM. Duplicates collapse in the set.
        vectorSources.forEach { vectorSource ->
            addAll(vectorSource.sources.mapNotNull { RoutingModule.RoutingSource.from(it.mRawValue) })
        }
    }.ifEmpty { setOf(RoutingModule.RoutingSource.OSM) }
}
