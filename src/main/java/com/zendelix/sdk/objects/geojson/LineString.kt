package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation

/**
 * A line through positions.
 */
public class LineString internal constructor(public val coordinates: List<ApiLocation>) : GeoJson() {

    override fun positions(): List<ApiLocation> = coordinates

    /** A feature of this line with the properties. */
    public fun asFeature(properties: ObjectNode?): GeoJsonFeature = GeoJsonFeature(this, properties)

    override fun toJson(): ObjectNode = ObjectMappers.getSharedMapper().createObjectNode().apply {
        put("type", "LineString")
        putArray("coordinates").apply { coordinates.forEach { add(position(it)) } }
    }

    public class Builder internal constructor() {
        private var coordinates: List<ApiLocation> = emptyList()

        public fun coordinates(coordinates: List<ApiLocation>): Builder = apply { this.coordinates = coordinates }

        public fun build(): LineString = LineString(coordinates.toList())
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
