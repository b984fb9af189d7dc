package app.geo

import android.content.Context
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import app.extensions.getMetrics
import app.extensions.indexOfSegment
import app.extensions.tourClientEditBuilderOrNew

/**
 * Helpers for measuring, splitting and rebuilding tour and track paths.
 */
object RouteEditor {
    /**
     * Finds the coordinate of [geoJson] closest to [currentLocation] and returns the distance
     * along the line from its start to that coordinate and from that coordinate to its end,
     * each plus the distance from [currentLocation] to that coordinate.
     */
    fun distanceAlongLine(
        geoJson: GeoJson,
        currentLocation: ApiLocation
    ): Pair<Float, Float> {
        // Example: the line has coordinates A, B, C with steps of 100 and 200 m, and the location
        // is 10 m from B. Then minDistAlong = 100 and totalDistance = 300, giving (10 + 100, 300 -
        // 100 + 10) = (110, 210). A line with no coordinates gives (0, 0).
        var distTravelled = 0f
        var totalDistance = 0f
        var minDistAlong = 0f
        var minDistTo: Float? = null
        var prev: ApiLocation? = null

        geoJson.joinedCoordinates().forEach { currentPos: ApiLocation ->
            val distTo = currentLocation.distanceTo(currentPos)

            prev?.let {
                val stepDistance = it.distanceTo(currentPos)
                distTravelled += stepDistance
                totalDistance += stepDistance
            }

            // Strict less-than makes the first of equally close coordinates win, which matters
            // when a line passes the same spot twice.
            if (distTo < (minDistTo ?: Float.MAX_VALUE)) {
                minDistTo = distTo
                minDistAlong = distTravelled
            }
            prev = currentPos
        }

        val distanceToPointAtHeadingDirection = (minDistTo ?: 0f) + minDistAlong
        val distanceToEndOfLineAtHeadingDirection = totalDistance - minDistAlong + (minDistTo ?: 0f)

        return Pair(distanceToPointAtHeadingDirection, distanceToEndOfLineAtHeadingDirection)
    }

    /**
     * Appends a new segment to the end of a TourPath that consists only of the last point of the path.
     *
     * @param currentPath The current TourPath to append to
     * @param inputType The input type stored in the new segment's meta
     * @return New TourPath with the additional segment, or original path if it has no last point
     */
    @JvmStatic
    fun appendSegmentAtLocation(
        currentPath: TourPath,
        inputType: InputType = InputType.MANUAL
    ): TourPath {
        // A path without segments is returned unchanged.
        if (currentPath.segments.size < 1) return currentPath

        val lastCoordinate =
            currentPath.segments
                .lastOrNull()
                ?.main
                ?.joinedCoordinates()
                ?.lastOrNull()
                ?: return currentPath

        // The new segment is a one-point line at the previous end. Its meta point is the same
        // coordinate.
        val newSegment =
            Segment
                .builder()
                .from(
                    LineString.builder().coordinates(CollectionUtils.wrap(lastCoordinate)).build()
                ).meta(
                    Segment.Meta
                        .builder()
                        .inputType(inputType)
                        .point(lastCoordinate)
                        .build()
                ).build()

        return currentPath.newBuilder().add(newSegment).build()
    }

    /** The path with each segment's line normalized and its figures worked out anew from its positions. */
    @JvmStatic
    fun normalizePath(path: TourPath): TourPath = path.newBuilder()
        .segments(path.segments.map { segment ->
            segment.newBuilder().from(TourStatistics.normalizeWithMeta(segment.asGeoJson(), segment.meta.routing?.speed ?: Double.NaN)).build()
        })
        .build()

    fun findSegmentIndex(
        currentPath: TourPath?,
        pointedSegmentId: String
    ): Int? {
        if (currentPath == null) return null
        // Null unless the index lies within the path's segments, so callers can index segments
        // directly.
        return currentPath.indexOfSegment(pointedSegmentId).takeIf { it >= 0 && it < currentPath.segments.size }
    }

    fun findSplitter(
        tourPath: TourPath,
        segmentId: String,
        point: ApiLocation,
        connectionTolerance: Double,
        speed: Double,
        routingCategory: CategoryTree?
    ): SegmentSplitter? {
        // Matches the segment id or its meta ooi id. The id must be present, because first throws
        // when nothing matches.
        val segment = tourPath.segments?.first { it.id == segmentId || it.meta?.ooi?.id == segmentId } ?: return null
        val joinedCoordinates = segment.main?.joinedCoordinates()
        // A plumb needs at least one line piece, which takes two coordinates.
        if (joinedCoordinates == null || joinedCoordinates.size < 2) return null

        val plumb = RouteMatching.calculatePlumb(joinedCoordinates, point) ?: return null
        // plumb.index is the start of the line piece the foot falls on, and index + 1 is its end.
        // Both must exist.
        val plumbStart = joinedCoordinates.getOrNull(plumb.index) ?: return null
        val plumbEnd = joinedCoordinates.getOrNull(plumb.index + 1) ?: return null

        return SegmentSplitter(connectionTolerance, segment, speed, plumb, plumbStart, plumbEnd, routingCategory)
    }

    fun replaceSegmentWithSplit(
        path: TourPath,
        index: Int,
        point: ApiLocation,
        connectionTolerance: Double,
        speed: Double,
        routingCategoryTree: CategoryTree? = null
    ): TourPath? {
        // index must be valid for path.segments, as guaranteed by findSegmentIndex.
        val segmentId = path.segments[index].id
        val splitter = findSplitter(path, segmentId, point, connectionTolerance, speed, routingCategoryTree) ?: return null
        val splits = splitter.split() ?: return null
        // The first half replaces the segment and the second is inserted after it, so later
        // segments shift by one. For example, splitting B in [A, B, C] gives [A, B1, B2, C].
        return path
            .newBuilder()
            .replace(index, splits.first)
            .add(index + 1, splits.second)
            .build()
    }

    /**
     * Splits a tour at a specific point along a segment.
     *
     * This method finds a segment by ID, locates the exact point to split at within that segment,
     * and creates two new segments. The original segment gets replaced by the first split segment,
     * and a new segment is inserted with the second split segment.
     */
    fun splitTourAtPoint(
        context: Context,
        tour: Tour,
        pointedSegmentId: String,
        point: ApiLocation,
        connectionTolerance: Double,
        additionalLocationDataCache: LocationDataCache,
        speed: Double,
        routingCategoryTree: CategoryTree,
        addToUndo: (() -> Tour?)?
    ): Tour? {
        // The index comes from tour.path but is applied to rootTour.path, so addToUndo must return
        // a tour with the same segments.
        val index = findSegmentIndex(tour.path, pointedSegmentId) ?: return null
        // If addToUndo returns null, the split is aborted.
        val rootTour = (if (addToUndo != null) addToUndo.invoke() else tour) ?: return null
        val newPath = replaceSegmentWithSplit(rootTour.path ?: return null, index, point, connectionTolerance, speed, routingCategoryTree)
            ?: return null
        return rebuildTour(context, rootTour, newPath, additionalLocationDataCache, routingCategoryTree)
    }

    /**
     * Splits a track at a specific point along a segment.
     *
     * This method finds a segment by ID, locates the exact point to split at within that segment,
     * and creates two new segments. The original segment gets replaced by the first split segment,
     * and a new segment is inserted with the second split segment.
     */
    fun splitTrackAtPoint(
        track: Track,
        pointedSegmentId: String,
        point: ApiLocation,
        connectionTolerance: Double,
        speed: Double,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: Category,
        addToUndo: (() -> Track?)? = null
    ): Track? {
        val index = findSegmentIndex(track.path, pointedSegmentId) ?: return null
        val rootTrack = (if (addToUndo != null) addToUndo.invoke() else track) ?: return null
        // No routing category tree is passed here, so the split uses the default null.
        val newPath = replaceSegmentWithSplit(rootTrack.path, index, point, connectionTolerance, speed) ?: return null
        return rebuildTrack(rootTrack, newPath, additionalLocationDataCache, routingCategory)
    }

    fun rebuildTour(
        context: Context,
        current: Tour,
        path: TourPath,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null,
        updatePath: Boolean = true
    ): Tour {
        var enrichedPath = path
        // With updatePath false the path is kept as given. Metrics and way type info are still
        // computed from it.
        if (updatePath) {
            enrichedPath = TourStatistics.enrichPath(path, additionalLocationDataCache)
        }
        val newMetrics = enrichedPath.getMetrics()

        return current
            .newBuilder()
            .path(enrichedPath)
            .wayTypeInfo(TourStatistics.buildWayTypeInfo(context, enrichedPath))
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: enrichedPath.segments.firstOrNull()?.point)
            .bbox(enrichedPath.bbox ?: current.bbox)
            .metrics(newMetrics)
            .clientEdit(current.clientEdit.tourClientEditBuilderOrNew().metrics(newMetrics).build())
            .build()
    }

    fun rebuildTrack(
        current: Track,
        path: TourPath,
        additionalLocationDataCache: LocationDataCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null
    ): Track {
        val enrichedPath = TourStatistics.enrichPath(path, additionalLocationDataCache)
        val newMetrics = enrichedPath.getMetrics()

        return current
            .newBuilder()
            .path(enrichedPath)
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: enrichedPath.segments.firstOrNull()?.point)
            .bbox(enrichedPath.bbox ?: current.bbox)
            .metrics(newMetrics)
            .build()
    }
}
