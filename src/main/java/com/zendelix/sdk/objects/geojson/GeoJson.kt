/*
 * Converts GeoJSON between Jackson trees and objects: the Writer and Reader named in the class
 * annotations delegate to toJson() and from(), so a mapper handles these types as plain GeoJSON.
 * from() dispatches on the "type" member and recurses from collections to features to geometries,
 * with the two position() helpers converting coordinate arrays. Equality, hashing and toString all
 * go through a freshly built toJson() tree, so two objects are equal when they are of the same
 * class and write the same JSON.
 */
package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation

/**
 * A GeoJSON object: a feature collection, a feature or a geometry. Positions are written as
 * [longitude, latitude(, altitude)].
 */
@JsonSerialize(using = GeoJson.Writer::class)
@JsonDeserialize(using = GeoJson.Reader::class)
public abstract class GeoJson {

    /** All positions of the object, in order. */
    protected abstract fun positions(): List<ApiLocation>

    public fun joinedCoordinates(): List<ApiLocation> = positions()

    /**
     * The cast is unchecked, so a wrong T fails only when an element is read as T.
     */
    @JvmName("joinedCoordinatesAs")
    @Suppress("UNCHECKED_CAST")
    public fun <T : ApiLocation> joinedCoordinates(): List<T> = positions() as List<T>

    /** The object as GeoJSON. */
    public abstract fun toJson(): ObjectNode

    /**
     * Builds both trees on each call, so comparing large collections costs a full serialisation of
     * each.
     */
    override fun equals(other: Any?): Boolean = other is GeoJson && other.javaClass == javaClass && other.toJson() == toJson()

    override fun hashCode(): Int = toJson().hashCode()

    override fun toString(): String = toJson().toString()

    /** The kinds of geometry. */
    public enum class Type { POINT, MULTI_POINT, LINE_STRING }

    internal class Writer : JsonSerializer<GeoJson>() {
        override fun serialize(value: GeoJson, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeTree(value.toJson())
        }
    }

    internal class Reader : JsonDeserializer<GeoJson>() {
        /**
         * Reads the whole value as a tree first; an unknown or missing type yields null.
         */
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): GeoJson? = from(p.codec.readTree(p))
    }

    /**
     * In from(), a collection keeps every member but "type" and "features" (e.g. "meta") and drops
     * entries that do not read as features; a feature whose geometry is unknown is itself null.
     */
    public companion object {

        /** The object of a GeoJSON tree; null for a type that is not known here. */
        @JvmStatic
        public fun from(node: JsonNode?): GeoJson? = when (node?.path("type")?.asText()) {
            "FeatureCollection" -> GeoJsonFeatureCollection(
                node!!.path("features").mapNotNull { from(it) as? GeoJsonFeature },
                (node.deepCopy<JsonNode>() as ObjectNode).apply { remove("type"); remove("features") }
            )
            "Feature" -> (from(node.get("geometry")) as? GeoJsonGeometry)?.let { GeoJsonFeature(it, node.get("properties") as? ObjectNode) }
            "LineString" -> LineString(node.path("coordinates").map { position(it) })
            "MultiPoint" -> MultiPoint(node.path("coordinates").map { position(it) })
            "Point" -> Point(position(node.path("coordinates")))
            else -> null
        }

        /**
         * Swaps GeoJSON's order back: [11.5, 47.2, 800] gives latitude 47.2, longitude 11.5,
         * altitude 800; without a third element the altitude is NaN.
         */
        internal fun position(node: JsonNode): ApiLocation =
            ApiLocation(node.path(1).asDouble(), node.path(0).asDouble(), node.path(2).asDouble(Double.NaN))

        internal fun position(location: ApiLocation): JsonNode =
            ObjectMappers.getSharedMapper().createArrayNode().apply {
                add(location.longitude)
                add(location.latitude)
                // An unknown altitude is left out, so [11.5, 47.2] reads back with NaN again.
                if (location.hasAltitude()) add(location.altitude)
            }
    }
}
