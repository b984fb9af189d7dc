package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation

/**
 * A geometry with its properties (e.g. "times").
 */
public class GeoJsonFeature internal constructor(
    public val geometry: GeoJson?,
    public val properties: ObjectNode?
) : GeoJson() {

    override fun positions(): List<ApiLocation> = geometry?.joinedCoordinates() ?: emptyList()

    override fun toJson(): ObjectNode = ObjectMappers.getSharedMapper().createObjectNode().apply {
        put("type", "Feature")
        if (geometry != null) set<ObjectNode>("geometry", geometry.toJson()) else putNull("geometry")
        if (properties != null) set<ObjectNode>("properties", properties.deepCopy()) else putNull("properties")
    }
}
