package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation

/**
 * A geometry with its properties (e.g. "times").
 */
public class GeoJsonFeature internal constructor(
    public val geometry: GeoJsonGeometry,
    public val properties: ObjectNode?
) : GeoJson() {

    override fun positions(): List<ApiLocation> = geometry.joinedCoordinates()

    public fun newBuilder(): Builder = Builder(geometry, properties)

    public class Builder internal constructor(private var geometry: GeoJsonGeometry, private val properties: ObjectNode?) {
        public fun geometry(geometry: GeoJsonGeometry): Builder = apply { this.geometry = geometry }
        public fun build(): GeoJsonFeature = GeoJsonFeature(geometry, properties)
    }

    override fun toJson(): ObjectNode = ObjectMappers.getSharedMapper().createObjectNode().apply {
        put("type", "Feature")
        set<ObjectNode>("geometry", geometry.toJson())
        if (properties != null) set<ObjectNode>("properties", properties.deepCopy()) else putNull("properties")
    }
}
