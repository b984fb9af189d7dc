/*
 * Declares the point geometries, each of which lists its own positions and writes its own GeoJSON
 * object with "type" and "coordinates". Their builders set the coordinates and then build the
 * geometry. Point's builder needs one position before build(), while MultiPoint's starts from an
 * empty list and copies the list it is given.
 */
package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation

/**
 * A geometry: a point, points or a line.
 */
public abstract class GeoJsonGeometry : GeoJson() {

    /**
     * Lets callers such as GeoJsonUtils.length tell lines from points without checking classes.
     */
    public abstract val type: Type

    /** A feature of this geometry with the properties. */
    @JvmOverloads
    public fun asFeature(properties: ObjectNode? = null): GeoJsonFeature = GeoJsonFeature(this, properties)
}

/** One position. */
public class Point internal constructor(public val coordinates: ApiLocation) : GeoJsonGeometry() {

    override val type: Type
        get() = Type.POINT

    override fun positions(): List<ApiLocation> = listOf(coordinates)

    override fun toJson(): ObjectNode = ObjectMappers.getSharedMapper().createObjectNode().apply {
        put("type", "Point")
        // A single position array such as [11.5, 47.2], not an array of arrays.
        set<ObjectNode>("coordinates", position(coordinates))
    }

    public class Builder internal constructor() {
        private var coordinates: ApiLocation? = null

        public fun coordinates(coordinates: ApiLocation): Builder = apply { this.coordinates = coordinates }

        /**
         * Throws NullPointerException when coordinates() was not called.
         */
        public fun build(): Point = Point(coordinates!!)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}

/** Positions without a line between them. */
public class MultiPoint internal constructor(public val coordinates: List<ApiLocation>) : GeoJsonGeometry() {

    override val type: Type
        get() = Type.MULTI_POINT

    /**
     * Returned as held, since the builder has already copied the list.
     */
    override fun positions(): List<ApiLocation> = coordinates

    override fun toJson(): ObjectNode = ObjectMappers.getSharedMapper().createObjectNode().apply {
        put("type", "MultiPoint")
        putArray("coordinates").apply { coordinates.forEach { add(position(it)) } }
    }

    public class Builder internal constructor() {
        private var coordinates: List<ApiLocation> = emptyList()

        public fun coordinates(coordinates: List<ApiLocation>): Builder = apply { this.coordinates = coordinates }

        /**
         * Copied so that later changes to the passed list do not reach the geometry.
         */
        public fun build(): MultiPoint = MultiPoint(coordinates.toList())
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
