package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.WaypointIcon
import java.util.UUID

/**
 * One part of an edited tour path: its geometry ("main", whose member "meta" holds the part's
 * figures) and what is known about its start point.
 */
public open class Segment @JsonCreator constructor(
    @JsonProperty("id") id: String?,
    @JsonProperty("main") main: GeoJsonFeatureCollection?,
    @JsonProperty("meta") meta: Meta?
) {
    public val id: String = id ?: UUID.randomUUID().toString()

    /** The geometry; an empty one when the part has none yet. */
    public val main: GeoJsonFeatureCollection = main ?: GeoJsonFeatureCollection.builder().build()

    public val meta: Meta = meta ?: Meta()

    /** The start point of the part. */
    @JsonIgnore
    public val point: ApiLocation? = this.meta.point

    /** The length (m) that the geometry's "meta" gives; 0 without one. */
    @get:JsonIgnore
    public val length: Double
        get() = main?.get("meta")?.path("length")?.asDouble(0.0) ?: 0.0

    public fun asGeoJson(): GeoJsonFeatureCollection = main

    public fun newBuilder(): Builder = Builder(id, main, meta)

    public class Builder internal constructor(
        private val id: String?,
        private var main: GeoJsonFeatureCollection?,
        private var meta: Meta?
    ) {
        /** The geometry of the part, replacing what it had. */
        public fun from(geoJson: GeoJson): Builder = apply { main = GeoJsonUtils.normalize(geoJson) }

        public fun meta(meta: Meta?): Builder = apply { this.meta = meta }

        public fun build(): Segment = Segment(id, main, meta)
    }

    /**
     * What is known about the start point of a part: where it is, its title and address, and the
     * waypoint it carries.
     */
    public data class Meta @JvmOverloads constructor(
        val point: ApiLocation? = null,
        val inputType: InputType? = null,
        val isPauseSegment: Boolean? = null,
        val title: String? = null,
        val waypointIcon: WaypointIcon.Name? = null,
        val waypointDescription: String? = null,
        val address: Address? = null,
        val routing: Routing? = null,
        /** The content object the part leads to. */
        val ooi: RelatedOoi? = null
    ) {
        public fun newBuilder(): Builder = Builder(this)

        public class Builder internal constructor(private var meta: Meta) {
            public fun point(point: ApiLocation?): Builder = apply { meta = meta.copy(point = point) }
            public fun inputType(inputType: InputType?): Builder = apply { meta = meta.copy(inputType = inputType) }
            public fun isPauseSegment(isPauseSegment: Boolean?): Builder = apply { meta = meta.copy(isPauseSegment = isPauseSegment) }
            public fun title(title: String?): Builder = apply { meta = meta.copy(title = title) }
            public fun waypointIcon(waypointIcon: WaypointIcon.Name?): Builder = apply { meta = meta.copy(waypointIcon = waypointIcon) }
            public fun waypointDescription(description: String?): Builder = apply { meta = meta.copy(waypointDescription = description) }
            public fun address(address: Address?): Builder = apply { meta = meta.copy(address = address) }
            public fun routing(routing: Routing?): Builder = apply { meta = meta.copy(routing = routing) }
            public fun ooi(ooi: RelatedOoi?): Builder = apply { meta = meta.copy(ooi = ooi) }
            public fun build(): Meta = meta
        }

        public companion object {
            @JvmStatic
            public fun builder(): Builder = Builder(Meta())
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(null, null, null)
    }
}
