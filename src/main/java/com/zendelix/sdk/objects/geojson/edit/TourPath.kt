package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/**
 * The path of a tour or track, in segments. Its summary is worked out from the figures that each
 * segment's geometry carries in its member "meta".
 */
public class TourPath @JsonCreator constructor(
    @JsonProperty("segments") segments: List<Segment>?,
    @JsonProperty("meta") meta: Meta?,
    @JsonProperty("id") public val id: String? = null,
    /** The path of a track before it was cropped; null when it was not. */
    @JsonProperty("original") public val original: OriginalPath? = null
) {
    public val segments: List<Segment> = segments ?: emptyList()

    /** The summary is worked out from the segments; the cut times of a crop are kept. */
    public val meta: Meta = (meta ?: Meta()).let { it.copy(summary = Summary.of(this.segments).copy(cutStartTime = it.summary.cutStartTime, cutEndTime = it.summary.cutEndTime)) }

    /** The first position of the path; null without positions. */
    @get:JsonIgnore
    public val point: ApiLocation?
        get() = asGeoJson().joinedCoordinates().firstOrNull()

    /** The box around all positions; null without positions. */
    @get:JsonIgnore
    public val bbox: BoundingBox?
        get() = BoundingBox.builder().points(asGeoJson().joinedCoordinates()).build()

    /** All segments' features in one collection. */
    public fun toGeoJson(): GeoJson =
        GeoJsonFeatureCollection.builder().features(segments.flatMap { it.main?.features ?: emptyList() }).build()

    public fun asGeoJson(): GeoJson = toGeoJson()

    public fun newBuilder(): Builder = Builder(segments.toMutableList(), meta, id, original)

    public class Builder internal constructor(
        private val segments: MutableList<Segment>,
        private var meta: Meta?,
        private var id: String? = null,
        private var original: OriginalPath? = null
    ) {

        public fun original(original: OriginalPath?): Builder = apply { this.original = original }

        public fun id(id: String?): Builder = apply { this.id = id }

        public fun segments(segments: List<Segment>): Builder = apply { this.segments.clear(); this.segments.addAll(segments) }

        public fun add(segment: Segment): Builder = apply { segments.add(segment) }

        public fun add(index: Int, segment: Segment): Builder = apply { segments.add(index, segment) }

        public fun replace(index: Int, segment: Segment): Builder = apply { segments[index] = segment }

        public fun remove(index: Int): Builder = apply { segments.removeAt(index) }

        public fun meta(meta: Meta?): Builder = apply { this.meta = meta }

        /** The summary is worked out anew from the segments. */
        public fun build(): TourPath = TourPath(segments.toList(), meta, id, original)
    }

    public data class Meta @JvmOverloads constructor(
        val inputType: InputType? = null,
        val summary: Summary = Summary(),
        val routing: Routing? = null
    ) {
        public fun newBuilder(): Builder = Builder(this)

        public class Builder internal constructor(private var meta: Meta) {
            public fun inputType(inputType: InputType?): Builder = apply { meta = meta.copy(inputType = inputType) }
            public fun routing(routing: Routing?): Builder = apply { meta = meta.copy(routing = routing) }
            public fun summary(summary: Summary?): Builder = apply { meta = meta.copy(summary = summary ?: meta.summary) }
            public fun build(): Meta = meta
        }

        public companion object {
            @JvmStatic
            public fun builder(): Builder = Builder(Meta())
        }
    }

    /**
     * The figures of the whole path: sums of the segments' ascent, descent, length (m), duration
     * and moving time (s); the moving-time weighted average speed and the highest speed (km/h);
     * the lowest and highest altitude (m). trackDistance is the length of the geometry itself.
     * A cropped track keeps the times (ms) of its start and end cut.
     */
    public data class Summary(
        val ascent: Double = 0.0,
        val descent: Double = 0.0,
        val length: Double = 0.0,
        val trackDistance: Double = 0.0,
        val duration: Double = 0.0,
        val movingTime: Double = 0.0,
        val averageSpeed: Double = 0.0,
        val maxSpeed: Double? = null,
        val minAltitude: Double? = null,
        val maxAltitude: Double? = null,
        val cutStartTime: Long? = null,
        val cutEndTime: Long? = null
    ) {
        public fun newBuilder(): Builder = Builder(this)

        public class Builder internal constructor(private var summary: Summary) {
            public fun cutStartTime(time: Long?): Builder = apply { summary = summary.copy(cutStartTime = time) }
            public fun cutEndTime(time: Long?): Builder = apply { summary = summary.copy(cutEndTime = time) }
            public fun length(length: Double): Builder = apply { summary = summary.copy(length = length) }
            public fun build(): Summary = summary
        }

        internal companion object {
            fun of(segments: List<Segment>): Summary {
                val metas = segments.mapNotNull { it.main?.get("meta") }
                fun sum(key: String) = metas.sumOf { it.path(key).asDouble(0.0) }
                fun values(key: String) = metas.map { it.path(key) }.filter(JsonNode::isNumber).map(JsonNode::asDouble)
                val movingTime = sum("movingTime")
                val weightedSpeed = metas.sumOf { it.path("averageSpeed").asDouble(0.0) * it.path("movingTime").asDouble(0.0) }
                val trackDistance = segments.sumOf { segment ->
                    segment.asGeoJson().joinedCoordinates().zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum()
                }
                return Summary(
                    ascent = sum("ascent"),
                    descent = sum("descent"),
                    length = sum("length"),
                    trackDistance = trackDistance,
                    duration = sum("duration"),
                    movingTime = movingTime,
                    averageSpeed = if (movingTime > 0) weightedSpeed / movingTime else 0.0,
                    maxSpeed = values("maxSpeed").maxOrNull(),
                    minAltitude = values("minAltitude").minOrNull(),
                    maxAltitude = values("maxAltitude").maxOrNull()
                )
            }
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(mutableListOf(), null)
    }
}
