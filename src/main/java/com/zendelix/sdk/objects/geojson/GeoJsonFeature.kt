/*
 * Pairs one geometry with an optional properties object and takes its positions from the geometry
 * alone. The builder works on a deep copy of the properties, taken by newBuilder() or
 * properties(), so its edits do not reach the feature it came from. toJson() writes yet another
 * copy.
 */
package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.JsonNode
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

    /** The first position; null without positions. */
    public val point: ApiLocation?
        get() = joinedCoordinates().firstOrNull()

    public fun newBuilder(): Builder = Builder(geometry, properties?.deepCopy())

    public class Builder internal constructor(private var geometry: GeoJsonGeometry, private var properties: ObjectNode?) {
        public fun geometry(geometry: GeoJsonGeometry): Builder = apply { this.geometry = geometry }
        public fun properties(properties: ObjectNode?): Builder = apply { this.properties = properties?.deepCopy() }
        public fun removeProperty(name: String): Builder = apply { properties?.remove(name) }

        /** Sets the property to the value as JSON. */
        public fun addProperty(name: String, value: Any?): Builder = apply {
            // Creates the properties object with the first added property when the feature had
            // none.
            val target = properties ?: ObjectMappers.getSharedMapper().createObjectNode().also { properties = it }
            // Any value Jackson can convert may go in; a list of numbers, for example, becomes a
            // JSON array. An existing property of that name is replaced.
            target.set<JsonNode>(name, ObjectMappers.getSharedMapper().valueToTree<JsonNode>(value))
        }
        public fun build(): GeoJsonFeature = GeoJsonFeature(geometry, properties)
    }

    override fun toJson(): ObjectNode = ObjectMappers.getSharedMapper().createObjectNode().apply {
        put("type", "Feature")
        set<ObjectNode>("geometry", geometry.toJson())
        // A feature without properties is written with "properties": null rather than without the
        // member, since GeoJSON expects every feature to carry it.
        if (properties != null) set<ObjectNode>("properties", properties.deepCopy()) else putNull("properties")
    }
}
