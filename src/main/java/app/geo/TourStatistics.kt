/*
 * Derives tour statistics from geometry: a meta map of ascent, descent, length and duration;
 * segments enriched with cached address and altitude data; and a way-type legend with positioned
 * elements. normalizeWithMeta and fromCoordinates both compute meta through calculateMeta and
 * attach it to a normalized feature collection. enrichPath reuses normalizeWithMeta when altitudes
 * on a manually drawn segment change, so its ascent and descent are recomputed.
 * wayTypeInfoForGeoJson wraps a single geometry in a one-segment path for buildWayTypeInfo, which
 * labels and colours entries with the two WayType extensions. No state is kept between calls.
 */
package app.geo

import android.content.Context
import com.zendelix.navigation.R
import com.zendelix.sdk.api.util.DurationCalculator
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.MultiPoint
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.WayType
import com.zendelix.sdk.objects.ooi.Element
import com.zendelix.sdk.objects.ooi.LegendEntry
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.utils.AscentDescent
import com.zendelix.sdk.utils.CollectionUtils

import app.extensions.title
import app.extensions.isWaypoint
import app.extensions.segmentMetaBuilderOrNew

object TourStatistics {

    /**
     * Meta is calculated from the input as given, and only then is the geometry normalized. The
     * result carries that map under the "meta" key. A NaN speed leaves calculateMeta to fall back
     * on the default routing speed.
     */
    @JvmStatic
    fun normalizeWithMeta(
        geoJson: GeoJson,
        geoJsonSpeed: Double = Double.NaN,
        categoryTree: CategoryTree? = null
    ): GeoJsonFeatureCollection {
        val meta = calculateMeta(geoJson, geoJsonSpeed, categoryTree)

        return GeoJsonUtils.normalize(geoJson)
            .newBuilder()
            .set("meta", meta)
            .build()
    }

    /**
     * Drops consecutive duplicate coordinates before building the line, so both the geometry and
     * its meta come from the cleaned list.
     */
    @JvmStatic
    fun fromCoordinates(
        coordinates: List<ApiLocation>,
        geoJsonSpeed: Double = Double.NaN,
        categoryTree: CategoryTree? = null
    ): GeoJsonFeatureCollection {
        val geometry = LineString.builder()
            .coordinates(dedupeCoordinates(coordinates))
            .build()

        val meta = calculateMeta(geometry, geoJsonSpeed, categoryTree)

        return GeoJsonUtils.normalize(geometry)
            .newBuilder()
            .set("meta", meta)
            .build()
    }

    /**
     * The duration comes from DurationCalculator divided by 60. Only when that gives exactly 0.0
     * is it estimated from length and speed. The 3.6 divisor converts km/h to m/s, so a length in
     * metres over that speed, divided by 60, gives minutes. For example, 9000 m at 18 km/h is 5
     * m/s, which is 1800 s, stored as 30.0.
     */
    @JvmStatic
    fun calculateMeta(
        geoJson: GeoJson,
        geoJsonSpeed: Double,
        categoryTree: CategoryTree?
    ): Map<String, Double> {
        val length = GeoJsonUtils.length(geoJson)
        // Ascent and descent come from every coordinate of the geometry joined into one sequence.
        val (ascent, descent) = AscentDescent.calculateFor(geoJson.joinedCoordinates())
        var duration = DurationCalculator.calculateDuration(
            geoJson.joinedCoordinates(),
            categoryTree
        ) / 60.0
        var speed = geoJsonSpeed

        if (duration == 0.0) {
            if (!speed.isNaN()) {
                speed /= 3.6
            }

            // A missing or zero speed falls back to the default routing speed, which also goes
            // through the km/h to m/s conversion.
            if (speed.isNaN() || speed == 0.0) {
                speed = RoutingModule.DEFAULT_ROUTING.speed.default / 3.6
            }

            // A negative given speed, or a non-positive default, yields a duration of 0.0 instead
            // of a negative or infinite value.
            duration = if (speed <= 0) {
                0.0
            } else {
                length / speed / 60.0
            }
        }

        return mapOf(
            "ascent" to ascent,
            "descent" to descent,
            "length" to length,
            "duration" to duration
        )
    }

    /**
     * Segments without a point are returned unchanged. For the others, the cached address and
     * altitude are written into the segment meta. Only MANUAL segments then have the coordinates
     * of their main features updated with cached altitudes.
     */
    @JvmStatic
    fun enrichPath(
        path: TourPath,
        additionalLocationDataCache: LocationDataCache
    ): TourPath = path.newBuilder()
        .segments(
            path.segments.map { segment ->
                segment.point?.let { point ->
                    var updatedSegment = segment
                    val (address, altitude) = additionalLocationDataCache.resolve(point)

                    if (address != null) {
                        // Waypoints keep their own title and only gain the address. Other segments
                        // take the address title.
                        val segmentTitle = if (segment.isWaypoint) segment.meta?.title else address.title

                        updatedSegment = updatedSegment.newBuilder()
                            .meta(
                                updatedSegment.meta.segmentMetaBuilderOrNew()
                                    .title(segmentTitle)
                                    .address(address)
                                    .build()
                            )
                            .build()
                    }

                    if (altitude != null) {
                        updatedSegment = updatedSegment.newBuilder()
                            .meta(
                                updatedSegment.meta.segmentMetaBuilderOrNew()
                                    .point(point.newBuilder().altitude(altitude).build())
                                    .build()
                            )
                            .build()
                    }

                    // The meta point and address are updated for every input type, but the feature
                    // geometry is rewritten only for MANUAL segments.
                    if (segment.meta?.inputType != InputType.MANUAL) {
                        return@let updatedSegment
                    }

                    var altitudeChanged = false
                    val newFeatures = (updatedSegment.main?.features ?: arrayListOf()).map { feature ->
                        var updatedFeature = feature

                        // Line and multipoint features are rebuilt as the same geometry type.
                        // Geometry types other than these and POINT pass through untouched.
                        if (feature.geometry.type == GeoJson.Type.LINE_STRING || feature.geometry.type == GeoJson.Type.MULTI_POINT) {
                            val locationsWithAltitude = feature.joinedCoordinates().map {
                                val (_, cachedAltitude) = additionalLocationDataCache.resolve(it)

                                cachedAltitude?.let { newAltitude ->
                                    altitudeChanged = altitudeChanged || newAltitude != it.altitude.toInt()

                                    return@map it.newBuilder()
                                        .altitude(cachedAltitude)
                                        .build()
                                } ?: it
                            }

                            val featureGeometry: GeoJsonGeometry = if (feature.geometry.type == GeoJson.Type.LINE_STRING) {
                                LineString.builder()
                                    .coordinates(locationsWithAltitude)
                                    .build()
                            } else {
                                MultiPoint.builder()
                                    .coordinates(locationsWithAltitude)
                                    .build()
                            }

                            updatedFeature = updatedFeature.newBuilder()
                                .geometry(featureGeometry)
                                .build()
                        }

                        if (feature.geometry.type == GeoJson.Type.POINT) {
                            var locationWithAltitude = feature.joinedCoordinates().first()
                            val (_, cachedAltitude) = additionalLocationDataCache.resolve(point)

                            cachedAltitude?.let {
                                altitudeChanged = altitudeChanged || it != point.altitude.toInt()

                                locationWithAltitude = point.newBuilder()
                                    .altitude(cachedAltitude)
                                    .build()
                            }

                            updatedFeature = updatedFeature.newBuilder()
                                .geometry(
                                    Point.builder()
                                        .coordinates(locationWithAltitude)
                                        .build()
                                )
                                .build()
                        }

                        updatedFeature
                    }

                    // Without an altitude change, the existing main keeps its meta and only its
                    // features are swapped. For the recalculation, the speed comes from the
                    // segment routing, then the default routing speed, then NaN.
                    val updatedMain = if (altitudeChanged || updatedSegment.main == null) {
                        // recalcuate main for correct ascent/descent calculations
                        normalizeWithMeta(
                            geoJson = GeoJsonUtils.merge(newFeatures),
                            geoJsonSpeed = segment.meta?.routing?.speed
                                ?: RoutingModule.DEFAULT_ROUTING.speed.default
                                ?: Double.NaN
                        )
                    } else {
                        updatedSegment.main.newBuilder().features(newFeatures).build()
                    }

                    updatedSegment.newBuilder()
                        .from(updatedMain)
                        .build()
                } ?: segment
            }
        )
        .build()

    /**
     * Builds a path with one segment from the geometry, so single geometries go through the same
     * legend logic as full tours.
     */
    @JvmStatic
    fun wayTypeInfoForGeoJson(
        context: Context,
        geoJson: GeoJson
    ): WayTypeInfo {
        val segment = Segment.builder()
            .from(geoJson)
            .build()

        val path = TourPath.builder()
            .segments(CollectionUtils.wrap(segment))
            .build()

        return buildWayTypeInfo(context, path)
    }

    /**
     * Element positions are fractions of the path's summary length. Legend lengths are absolute
     * sums per way type. mutableMapOf keeps insertion order, so legend entries appear in the order
     * each way type is first met.
     */
    @JvmStatic
    fun buildWayTypeInfo(
        context: Context,
        path: TourPath
    ): WayTypeInfo {
        val legendEntries = mutableMapOf<WayType, LegendEntry>()
        val elementEntries = mutableListOf<Element>()

        var position = 0.0
        var totalLength = 0.0

        for (segment in path.segments) {
            // For example, segments of 3000 and 1000 in a 4000 path give factors of 0.75 and 0.25.
            val segmentFactor = segment.length / path.meta.summary.length

            for (feature in segment.asGeoJson().features) {
                // Only features whose properties mark them as type "segment" produce legend
                // entries or elements.
                if (feature.properties?.path("type")?.asText() != "segment") {
                    continue
                }

                // Feature "from" and "to" values are fractions within their segment, scaled and
                // offset into path fractions. In the second segment above (position 0.75, factor
                // 0.25), from 0.2 and to 0.6 become 0.8 and 0.9.
                var from = position + feature.properties.path("from").asDouble(Double.NaN) * segmentFactor
                var to = position + feature.properties.path("to").asDouble(Double.NaN) * segmentFactor
                // An unrecognised way type skips the feature before totalLength grows, so it adds
                // nothing to the fallback positions.
                val wayType = WayType.from(feature.properties.path("waytype").asText()) ?: continue
                val length = GeoJsonUtils.length(feature.geometry.asFeature())
                val lengthFactor = length / path.meta.summary.length

                // When either bound is missing, the element is placed after the preceding features
                // instead. Those features are summed by their own geometric length share.
                if (from.isNaN() || to.isNaN()) {
                    from = totalLength
                    to = totalLength + lengthFactor
                }

                // totalLength grows for every counted feature, including features that had
                // explicit bounds.
                totalLength += lengthFactor

                val title = context.getString(wayType.titleResForWayType())
                val color = wayType.colorForWayType()
                val existingEntry = legendEntries[wayType]

                // A repeated way type adds its length to the existing entry and keeps the first
                // title and colour.
                val entry = existingEntry?.newBuilder()
                    ?.length(existingEntry.length + length)
                    ?.build()
                    ?: LegendEntry.builder()
                        .type(wayType)
                        .title(title)
                        .color(color)
                        .length(length)
                        .build()

                legendEntries[wayType] = entry

                val element = Element.builder()
                    .type(wayType)
                    .from(from)
                    .to(to)
                    .title(title)
                    .build()

                elementEntries.add(element)
            }

            position += segmentFactor
        }

        return WayTypeInfo.builder()
            .legend(legendEntries.values.toList())
            .elements(elementEntries)
            .build()
    }

    /**
     * Only adjacent equal entries, compared with ==, are removed. Non-adjacent repeats stay: A, A,
     * B, A becomes A, B, A. The input list is copied and not modified.
     */
    @JvmStatic
    fun dedupeCoordinates(
        coordinates: List<ApiLocation>
    ): List<ApiLocation> {
        var previousCoordinate: ApiLocation? = null

        return coordinates
            .toMutableList()
            .apply {
                val iterator = iterator()

                while (iterator.hasNext()) {
                    val currentCoordinate = iterator.next()

                    if (previousCoordinate == currentCoordinate) {
                        iterator.remove()
                    }

                    previousCoordinate = currentCoordinate
                }
            }
            .toList()
    }

    /**
     * A null input type counts as no user input.
     */
    @JvmStatic
    fun isUserInput(inputType: InputType?): Boolean {
        return inputType == InputType.MANUAL || inputType == InputType.GPX || inputType == InputType.RECORDED
    }

    /** A straight connection that the user drew, rather than a routed, imported or recorded line. */
    @JvmStatic
    fun isBeeline(segment: Segment): Boolean = segment.meta.inputType == InputType.MANUAL

    /**
     * A segment with null meta yields false, through isUserInput(null).
     */
    @JvmStatic
    fun hasUserInput(segment: Segment): Boolean {
        return isUserInput(segment.meta?.inputType)
    }

    /**
     * Each branch is a string resource for the legend title. CARRY is shown with the push text.
     * The when is exhaustive, so a new WayType constant must be added here.
     */
    fun WayType.titleResForWayType(): Int {
        return when (this) {
            WayType.UNKNOWN -> R.string.roadSurface_unknown
            WayType.ASPHALT -> R.string.roadSurface_asphalt
            WayType.WAY -> R.string.roadSurface_way
            WayType.PATH -> R.string.roadSurface_path
            WayType.GRAVEL -> R.string.roadSurface_gravel
            WayType.WITHOUT_WAY -> R.string.roadSurface_withoutWay
            WayType.CARRY -> R.string.roadSurface_push
            WayType.STREET -> R.string.roadSurface_street
            WayType.FERRY -> R.string.roadSurface_ferry
            WayType.LIFT -> R.string.roadSurface_lift
            WayType.FERRATA -> R.string.roadSurface_ferrata
            WayType.MOUNTAINEERING -> R.string.roadSurface_mountaineering
            WayType.CHAIN -> R.string.roadSurface_chain
        }
    }

    /**
     * Hex colour strings are stored as legend entry colours. As with titles, every WayType needs a
     * branch.
     */
    fun WayType.colorForWayType(): String {
        return when (this) {
            WayType.UNKNOWN -> "#ababab"
            WayType.ASPHALT -> "#7b7b7b"
            WayType.WAY -> "#6dbf56"
            WayType.PATH -> "#ff6060"
            WayType.GRAVEL -> "#5a88ca"
            WayType.WITHOUT_WAY -> "#cc5cae"
            WayType.CARRY -> "#5cccc5"
            WayType.STREET -> "#3f3f3f"
            WayType.FERRY -> "#56a6bf"
            WayType.LIFT -> "#9456bf"
            WayType.FERRATA -> "#eda247"
            WayType.MOUNTAINEERING -> "#dcd46e"
            WayType.CHAIN -> "#996a53"
        }
    }
}
