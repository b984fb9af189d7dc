/*
 * Holds the full form of a tour as an immutable data class, with a fixed TOUR type whose raw value
 * is the name Jackson's subtype mapping in OoiDetailed uses for tours. Changes go through
 * newBuilder: the builder keeps one Tour and replaces it with a copy on every setter call, so the
 * tour it started from is never altered. Gallery edits use the shared plusImage helper of
 * OoiDetailedBuilder and match images by id. Omitted constructor fields default to null except
 * meta and geoJson.
 */
package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A tour: its line (geoJson) and, when it was planned in the app, its path in segments; its texts,
 * the aspects it faces, the editors' ratings, its attributes (properties), best season, winter
 * info and gallery.
 */
public data class Tour(
    override val id: String,
    override val title: String? = null,
    override val category: Category,
    override val meta: Meta = Meta(),
    override val point: ApiLocation? = null,
    val metrics: Metrics? = null,
    val path: TourPath? = null,
    val geoJson: GeoJson = GeoJsonFeatureCollection.builder().build(),
    override val teaserText: String? = null,
    override val documents: List<Document>? = null,
    /** false keeps the tour on the device. */
    val allowedToSync: Boolean? = null,
    override val texts: Texts? = null,
    val exposition: Set<Exposition>? = null,
    val ratingInfo: RatingInfo? = null,
    val properties: List<Tag>? = null,
    val season: Season? = null,
    val winterInfo: WinterInfo? = null,
    override val images: List<Image>? = null,
    override val primaryImage: Image? = null,
    val labels: Set<Label>? = null,
    val waypoints: List<Waypoint>? = null,
    val wayTypeInfo: WayTypeInfo? = null,
    val bbox: BoundingBox? = null,
    val clientEdit: TourClientEdit? = null
) : OoiDetailed() {
    override val type: OoiType
        get() = OoiType.TOUR

    /**
     * False when labels is null, via the == true on the nullable result.
     */
    public fun hasLabel(label: Label): Boolean = labels?.contains(label) == true

    public fun newBuilder(): Builder = Builder(this)

    /** Changes a copy of the tour; the gallery is its images. */
    public class Builder internal constructor(private var tour: Tour) : OoiDetailedBuilder<Tour, Builder>() {
        // Each setter swaps in a copy with one field changed; setting the same field twice keeps
        // the last value.
        public fun allowedToSync(allowed: Boolean?): Builder = apply { tour = tour.copy(allowedToSync = allowed) }
        public fun texts(texts: Texts?): Builder = apply { tour = tour.copy(texts = texts) }
        public fun exposition(exposition: Set<Exposition>?): Builder = apply { tour = tour.copy(exposition = exposition) }
        public fun ratingInfo(ratingInfo: RatingInfo?): Builder = apply { tour = tour.copy(ratingInfo = ratingInfo) }
        public fun properties(properties: List<Tag>?): Builder = apply { tour = tour.copy(properties = properties) }
        public fun season(season: Season?): Builder = apply { tour = tour.copy(season = season) }
        public fun winterInfo(winterInfo: WinterInfo?): Builder = apply { tour = tour.copy(winterInfo = winterInfo) }
        override fun meta(meta: Meta): Builder = apply { tour = tour.copy(meta = meta) }
        // Sets only primaryImage; the gallery list is left as it is.
        override fun primaryImage(image: Image?): Builder = apply { tour = tour.copy(primaryImage = image) }

        // Example: gallery [A(id 1), B(id 2)] plus B' with id 2 gives [A, B'] when replace is true
        // and stays [A, B] when false; an image with id 3 is appended, and a null gallery becomes
        // a one-element list.
        override fun addImage(image: Image, replace: Boolean): Builder = apply { tour = tour.copy(images = tour.images.plusImage(image, replace)) }

        // Drops every image with that id; a null gallery stays null, and primaryImage is not
        // cleared even when it has the same id.
        override fun removeImage(image: Image): Builder = apply { tour = tour.copy(images = tour.images?.filter { it.id != image.id }) }

        // Sets the planned path alone; geoJson, metrics and bbox are not recomputed from it.
        public fun path(path: TourPath?): Builder = apply { tour = tour.copy(path = path) }
        public fun category(category: Category): Builder = apply { tour = tour.copy(category = category) }
        public fun point(point: ApiLocation?): Builder = apply { tour = tour.copy(point = point) }
        public fun metrics(metrics: Metrics?): Builder = apply { tour = tour.copy(metrics = metrics) }
        public fun waypoints(waypoints: List<Waypoint>?): Builder = apply { tour = tour.copy(waypoints = waypoints) }
        public fun wayTypeInfo(wayTypeInfo: WayTypeInfo?): Builder = apply { tour = tour.copy(wayTypeInfo = wayTypeInfo) }
        public fun bbox(bbox: BoundingBox?): Builder = apply { tour = tour.copy(bbox = bbox) }
        public fun clientEdit(clientEdit: TourClientEdit?): Builder = apply { tour = tour.copy(clientEdit = clientEdit) }
        // Returns the held tour without any validation; setter calls after build make new copies
        // and leave the returned tour unchanged.
        override fun build(): Tour = tour
    }
}
