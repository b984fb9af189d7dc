/*
 * Wraps an ordered list of positions as a GeoJSON LineString. Builders copy the list on build(),
 * and an unset list builds an empty line.
 */
package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation

/**
 * A line through positions.
 */
public class LineString internal constructor(public val coordinates: List<ApiLocation>) : GeoJsonGeometry() {

    /**
     * GeoJsonUtils.length sums the distances between consecutive entries of this list.
     */
    override fun positions(): List<ApiLocation> = coordinates

    override val type: Type
        get() = Type.LINE_STRING

    override fun toJson(): ObjectNode = ObjectMappers.getSharedMapper().createObjectNode().apply {
        put("type", "LineString")
        // Each position is written as [longitude, latitude], with the altitude added when it is
        // known.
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
