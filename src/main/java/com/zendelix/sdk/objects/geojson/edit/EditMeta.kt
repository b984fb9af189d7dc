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

/** The path of a track before it was cropped: its segments and meta. */
public class OriginalPath @JsonCreator internal constructor(
    @JsonProperty("segments") segments: List<Segment>? = null,
    @JsonProperty("meta") public val meta: TourPath.Meta? = null
) {
    public val segments: List<Segment> = segments ?: emptyList()

    public fun asGeoJson(): GeoJson =
        GeoJsonFeatureCollection.builder().features(segments.flatMap { it.main?.features ?: emptyList() }).build()

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var path: OriginalPath) {
        /** The segments and meta of the path. */
        public fun from(tourPath: TourPath): Builder = apply { path = OriginalPath(tourPath.segments, tourPath.meta) }
        public fun build(): OriginalPath = path
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(OriginalPath())
    }
}
