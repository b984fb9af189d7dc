/*
 * Models a recorded track for JSON and for changes through a builder. Jackson puts each JSON
 * member that has no matching property into the members map through setMember, and anyMembers
 * writes those members back flat beside the properties. newBuilder's setters each replace the held
 * track with a copy. The member map travels beside the track because data class copy only carries
 * constructor properties, and build attaches it at the end.
 */
package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A recorded track: its path in segments, the raw recorded line, its figures, waypoints and
 * images. Members the app sets by name (e.g. "containsMockLocation") are kept beside them.
 */
public data class Track(
    override val id: String,
    override val title: String? = null,
    override val category: Category,
    override val meta: Meta = Meta(),
    val metrics: Metrics? = null,
    val path: TourPath = TourPath.builder().build(),
    val bbox: BoundingBox? = null,
    override val point: ApiLocation? = null,
    val waypoints: List<Waypoint>? = null,
    override val texts: Texts? = null,
    val rawGeoJson: LineString? = null,
    override val images: List<Image>? = null,
    override val primaryImage: Image? = null
) : OoiDetailed() {

    /**
     * Not written as a property of its own; anyMembers writes its entries as top-level members
     * instead. Only setMember and the builder's build replace it, each time with a new map.
     */
    @get:JsonIgnore
    internal var members: Map<String, JsonNode> = emptyMap()
        private set

    /**
     * Always TRACK, whatever type the JSON gave.
     */
    override val type: OoiType
        get() = OoiType.TRACK

    /** The line of the track: its path as GeoJSON. */
    @get:JsonIgnore
    val geoJson: GeoJson
        get() = path.toGeoJson()

    /** A member set by name; null when absent. */
    public fun get(name: String): JsonNode? = members[name]

    @JsonAnyGetter
    private fun anyMembers(): Map<String, JsonNode> = members

    @JsonAnySetter
    private fun setMember(name: String, value: JsonNode) {
        // A "type" member is never kept; the track's type comes from the type property alone. A
        // repeated name keeps the last value read.
        if (name != "type") members = members + (name to value)
    }

    /**
     * Hands the builder the current members so they survive the edits.
     */
    public fun newBuilder(): Builder = Builder(this, members)

    /**
     * Setters never change the Track the builder came from; each swaps in a copy.
     */
    public class Builder internal constructor(private var track: Track, private var members: Map<String, JsonNode>) :
        OoiDetailedBuilder<Track, Builder>() {
        override fun meta(meta: Meta): Builder = apply { track = track.copy(meta = meta) }
        override fun primaryImage(image: Image?): Builder = apply { track = track.copy(primaryImage = image) }
        override fun addImage(image: Image, replace: Boolean): Builder = apply { track = track.copy(images = track.images.plusImage(image, replace)) }
        // Drops every image with that id; a null list stays null.
        override fun removeImage(image: Image): Builder = apply { track = track.copy(images = track.images?.filter { it.id != image.id }) }
        public fun title(title: String?): Builder = apply { track = track.copy(title = title) }
        public fun category(category: Category): Builder = apply { track = track.copy(category = category) }
        public fun path(path: TourPath): Builder = apply { track = track.copy(path = path) }
        public fun metrics(metrics: Metrics?): Builder = apply { track = track.copy(metrics = metrics) }
        public fun bbox(bbox: BoundingBox?): Builder = apply { track = track.copy(bbox = bbox) }
        public fun point(point: ApiLocation?): Builder = apply { track = track.copy(point = point) }
        public fun waypoints(waypoints: List<Waypoint>?): Builder = apply { track = track.copy(waypoints = waypoints) }
        public fun texts(texts: Texts?): Builder = apply { track = track.copy(texts = texts) }
        public fun rawGeoJson(rawGeoJson: LineString?): Builder = apply { track = track.copy(rawGeoJson = rawGeoJson) }
        public fun images(images: List<Image>?): Builder = apply { track = track.copy(images = images) }

        /** Sets a member by name to the value as JSON; null removes it. */
        public fun set(name: String, value: Any?): Builder = apply {
            // The shared mapper turns the value into a JSON tree, e.g. set("containsMockLocation",
            // true) stores a boolean node true. A null value removes the name, and removing a name
            // that was never set changes nothing.
            members = if (value == null) members - name
            else members + (name to ObjectMappers.getSharedMapper().valueToTree<JsonNode>(value))
        }

        // copy() leaves members at its empty start, so the builder's map is put on afterwards;
        // every call gives a new Track.
        override fun build(): Track = track.copy().also { it.members = members }
    }

    public companion object {
        /**
         * Starts from the defaults: an empty path, a new Meta and no members.
         */
        @JvmStatic
        public fun builder(id: String, category: Category): Builder = Builder(Track(id = id, category = category), emptyMap())
    }
}
