/*
 * Holds features in order, plus a free-form members object for everything else a collection
 * carries, such as the route figures under "meta". The members are copied when newBuilder()
 * creates a builder and again in build(), so a built collection shares its members with no
 * builder.
 */
package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation

/**
 * GeoJSON features with free members beside them (e.g. "meta").
 */
public class GeoJsonFeatureCollection internal constructor(
    public val features: List<GeoJsonFeature>,
    private val members: ObjectNode
) : GeoJson() {

    /** A member other than the features; null when absent. */
    public fun get(name: String): JsonNode? = members.get(name)

    /**
     * Positions of all features joined in feature order.
     */
    override fun positions(): List<ApiLocation> = features.flatMap { it.joinedCoordinates() }

    override fun toJson(): ObjectNode = ObjectMappers.getSharedMapper().createObjectNode().apply {
        put("type", "FeatureCollection")
        putArray("features").apply { features.forEach { add(it.toJson()) } }
        // Free members go after "features" and are written as a copy, so edits to the output tree
        // leave this collection unchanged.
        setAll<JsonNode>(members.deepCopy())
    }

    public fun newBuilder(): Builder = Builder(features, members.deepCopy())

    public class Builder internal constructor(private var features: List<GeoJsonFeature>, private val members: ObjectNode) {

        public fun features(features: List<GeoJsonFeature>): Builder = apply { this.features = features }

        /** Sets a member to the value as JSON; null removes it. */
        public fun set(name: String, value: Any?): Builder = apply {
            if (value == null) members.remove(name)
            else members.set<JsonNode>(name, ObjectMappers.getSharedMapper().valueToTree<JsonNode>(value))
        }

        // The feature list is copied too, so a later features() call on the builder does not alter
        // this collection.
        public fun build(): GeoJsonFeatureCollection = GeoJsonFeatureCollection(features.toList(), members.deepCopy())
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(emptyList(), ObjectMappers.getSharedMapper().createObjectNode())
    }
}
