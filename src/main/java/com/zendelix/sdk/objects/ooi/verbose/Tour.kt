package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A tour: its line (geoJson) and, when it was planned in the app, its path in segments.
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
    val labels: Set<Label>? = null,
    val waypoints: List<Waypoint>? = null,
    val wayTypeInfo: WayTypeInfo? = null,
    val bbox: BoundingBox? = null,
    val clientEdit: TourClientEdit? = null
) : OoiDetailed() {
    override val type: OoiType
        get() = OoiType.TOUR

    public fun hasLabel(label: Label): Boolean = labels?.contains(label) == true

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var tour: Tour) {
        public fun allowedToSync(allowed: Boolean?): Builder = apply { tour = tour.copy(allowedToSync = allowed) }
        public fun path(path: TourPath?): Builder = apply { tour = tour.copy(path = path) }
        public fun category(category: Category): Builder = apply { tour = tour.copy(category = category) }
        public fun point(point: ApiLocation?): Builder = apply { tour = tour.copy(point = point) }
        public fun metrics(metrics: Metrics?): Builder = apply { tour = tour.copy(metrics = metrics) }
        public fun waypoints(waypoints: List<Waypoint>?): Builder = apply { tour = tour.copy(waypoints = waypoints) }
        public fun wayTypeInfo(wayTypeInfo: WayTypeInfo?): Builder = apply { tour = tour.copy(wayTypeInfo = wayTypeInfo) }
        public fun bbox(bbox: BoundingBox?): Builder = apply { tour = tour.copy(bbox = bbox) }
        public fun clientEdit(clientEdit: TourClientEdit?): Builder = apply { tour = tour.copy(clientEdit = clientEdit) }
        public fun build(): Tour = tour
    }
}
