package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/** How a segment or path was routed: the routing category's name and the speed (km/h). */
public data class Routing(val categoryName: String? = null, val speed: Double? = null) {
    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var routing: Routing) {
        public fun categoryName(categoryName: String?): Builder = apply { routing = routing.copy(categoryName = categoryName) }
        public fun speed(speed: Double?): Builder = apply { routing = routing.copy(speed = speed) }
        public fun build(): Routing = routing
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(Routing())
    }
}

/** The path of a track before it was cropped. */
public class OriginalPath @JsonCreator internal constructor(@JsonProperty("geoJson") private val geoJson: GeoJsonFeatureCollection? = null) {
    public fun asGeoJson(): GeoJson = geoJson ?: GeoJsonFeatureCollection.builder().build()

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private val path: OriginalPath) {
        public fun build(): OriginalPath = path
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(OriginalPath())
    }
}
