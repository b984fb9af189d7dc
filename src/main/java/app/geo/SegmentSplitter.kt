/*
 * Cuts, trims and edits a route segment's GeoJSON main line at a matched point. The constructor
 * fixes the segment, a plumb location (a flat coordinate index plus a position) and the two
 * neighbouring coordinates. Each edit first maps that flat index to one feature of the main
 * collection. It then picks pointBefore, pointAfter or the plumb point itself by comparing each
 * neighbour's distance to the plumb point with tolerance. Edited features are merged and passed
 * through TourStatistics.normalizeWithMeta with the segment's routing speed or the fallback speed,
 * and split also uses normalizeOffsets and rescaleSegments so each half's from/to offsets start
 * again at 0.
 */
package app.geo

import app.extensions.segmentMetaBuilderOrNew
import extensions.toApiLocation
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment

/**
 * plumbLocation.index counts coordinates across all main features joined in order. pointBefore and
 * pointAfter are found again by indexOf, so they must be coordinates of the feature that index
 * falls in.
 */
class SegmentSplitter(
    private val tolerance: Double,
    private val segment: Segment,
    private val routingSpeed: Double,
    private val plumbLocation: RouteMatching.PlumbLocation,
    private val pointBefore: ApiLocation,
    private val pointAfter: ApiLocation,
    private val routingCategoryTree: CategoryTree? = null
) {

    /**
     * Converted once and used for every tolerance check; split also inserts it as a new vertex
     * when neither neighbour is close.
     */
    private val plumbPoint = plumbLocation.location.toApiLocation()

    fun getSegment(): Segment {
        return segment
    }

    fun getTolerance(): Double {
        return tolerance
    }

    fun moveEndpoint(
        to: ApiLocation
    ): Segment {
        // Edits go into a copy of the feature list, so the original segment is not changed.
        val main = segment.main.features.toMutableList()

        var indexMainFeature = 0
        var indexInFeature = 0
        var currentCoordinateIndex = 0
        // Walks running coordinate counts to find the feature holding the flat index. For features
        // of 3 and 4 coordinates and index 4, the first pass gives offset 4 and a total of 3 (no
        // match), and the second gives offset 1 and a total of 7, so it picks feature 1, position
        // 1. If the index is past the end, both stay 0.
        for ((index, feature) in main.withIndex()) {
            val offsetInFeature = plumbLocation.index - currentCoordinateIndex
            currentCoordinateIndex += feature.joinedCoordinates().size
            if (plumbLocation.index < currentCoordinateIndex) {
                indexMainFeature = index
                indexInFeature = offsetInFeature
                break
            }
        }

        val coordinates = main[indexMainFeature].joinedCoordinates().toMutableList()
        // When pointBefore is within tolerance, it is replaced in place by the new location
        // instead of adding a vertex. indexOf gives -1 when the point is not in this feature, and
        // removeAt(-1) then throws.
        if (pointBefore.distanceTo(plumbPoint) < tolerance) {
            val startIndexOfPointBefore = coordinates.indexOf(pointBefore)
            coordinates.removeAt(startIndexOfPointBefore)
            coordinates.add(startIndexOfPointBefore, element = to)
            // The replacement is a bare LineString feature, so the old feature's properties, such
            // as from/to or times, are not carried over.
            main.removeAt(indexMainFeature)
            main.add(
                indexMainFeature,
                LineString.builder().coordinates(coordinates).build().asFeature()
            )
        } else if (pointAfter.distanceTo(plumbPoint) < tolerance) {
            val startIndexOfPointAfter = coordinates.indexOf(pointAfter)
            coordinates.removeAt(startIndexOfPointAfter)
            coordinates.add(startIndexOfPointAfter, element = to)
            main.removeAt(indexMainFeature)
            main.add(
                indexMainFeature,
                LineString.builder().coordinates(coordinates).build().asFeature()
            )
        } else {
            // With neither neighbour close, the new point goes right after the vertex at the plumb
            // index. For position 1 it becomes the third coordinate of the feature.
            coordinates.add(indexInFeature + 1, to)
            main.removeAt(indexMainFeature)
            main.add(
                indexMainFeature,
                LineString.builder().coordinates(coordinates).build().asFeature()
            )
        }
        // The segment's own routing speed wins; the constructor speed is only a fallback when meta
        // or its speed is null.
        val speedToUse = segment.meta?.routing?.speed ?: routingSpeed
        return segment.newBuilder()
            .from(
                TourStatistics.normalizeWithMeta(
                    GeoJsonUtils.merge(main),
                    speedToUse
                )
            )
            .build()
    }

    fun trimEndpoint(): Segment? {
        // Trimming only removes an existing vertex, so there is nothing to do unless a neighbour
        // is within tolerance.
        if (isAtEndpoint().not()) {
            return null
        }
        val main = segment.main.features.toMutableList()

        var indexMainFeature = 0
        var currentCoordinateIndex = 0
        for ((index, feature) in main.withIndex()) {
            currentCoordinateIndex += feature.joinedCoordinates().size
            if (plumbLocation.index < currentCoordinateIndex) {
                indexMainFeature = index
                break
            }
        }

        val coordinates = main[indexMainFeature].joinedCoordinates().toMutableList()
        if (pointBefore.distanceTo(plumbPoint) < tolerance) {
            coordinates.removeAt(coordinates.indexOf(pointBefore))
            main.removeAt(indexMainFeature)
            // A feature left with no coordinates is dropped rather than kept as an empty line.
            if (coordinates.isNotEmpty()) {
                main.add(
                    indexMainFeature,
                    LineString.builder().coordinates(coordinates).build().asFeature()
                )
            }
        } else if (pointAfter.distanceTo(plumbPoint) < tolerance) {
            coordinates.removeAt(coordinates.indexOf(pointAfter))
            main.removeAt(indexMainFeature)
            if (coordinates.isNotEmpty()) {
                main.add(
                    indexMainFeature,
                    LineString.builder().coordinates(coordinates).build().asFeature()
                )
            }
        } else {
            // Reached when neither neighbour is within tolerance.
            return null
        }
        val speedToUse = segment.meta?.routing?.speed ?: routingSpeed

        return segment.newBuilder()
            .from(
                TourStatistics.normalizeWithMeta(
                    GeoJsonUtils.merge(main),
                    speedToUse,
                )
            )
            .build()
    }

    /**
     * Returns whether the selected point is near to
     * either of the segments endpoints
     */
    fun isAtEndpoint(): Boolean {
        // nearestEndpoint returns the plumb point when no neighbour is close, so equality with a
        // neighbour means one was within tolerance.
        return nearestEndpoint() == pointBefore || nearestEndpoint() == pointAfter
    }

    /**
     * @return the endpoint within tolerance of the plumb point, or the plumb point itself
     */
    fun nearestEndpoint(): ApiLocation {
        // pointBefore is checked first, so it wins when both neighbours are within tolerance.
        return if (pointBefore.distanceTo(plumbPoint) < tolerance) {
            pointBefore
        } else if (pointAfter.distanceTo(plumbPoint) < tolerance) {
            pointAfter
        } else {
            plumbPoint
        }
    }

    fun split(): Pair<Segment, Segment> {
        val main = segment.main.features.toMutableList()

        var indexMainFeature = 0
        var indexInFeature = 0
        var currentCoordinateIndex = 0
        for ((index, feature) in main.withIndex()) {
            val offsetInFeature = plumbLocation.index - currentCoordinateIndex
            currentCoordinateIndex += feature.joinedCoordinates().size
            if (plumbLocation.index < currentCoordinateIndex) {
                indexMainFeature = index
                indexInFeature = offsetInFeature
                break
            }
        }

        val featuresBefore = main.take(indexMainFeature).toMutableList()
        // takeLast(lastIndex - index) keeps only the features after the matched one. With 5
        // features and a match at 2, it takes 2, giving features 3 and 4.
        val featuresAfter = main.takeLast(main.lastIndex - indexMainFeature).toMutableList()

        val midPointFeature = main[indexMainFeature]
        val midPointCoordinates = main[indexMainFeature].joinedCoordinates()

        // Both halves share the vertex at the plumb index. For a 5-coordinate feature and position
        // 1, the first half gets coordinates 0..1 and the second half gets 1..4.
        if (pointBefore.distanceTo(plumbPoint) < tolerance) {
            val (featureBefore, featureAfter) = split(
                midPointFeature,
                indexInFeature + 1,
                midPointCoordinates.lastIndex - indexInFeature + 1
            )
            featuresBefore.add(featureBefore)
            featuresAfter.add(0, featureAfter)
        } else if (pointAfter.distanceTo(plumbPoint) < tolerance) {
            // The shared vertex is the next one. For 5 coordinates and position 1, the first half
            // gets 0..2 and the second half gets 2..4.
            val (featureBefore, featureAfter) = split(
                midPointFeature,
                indexInFeature + 2,
                midPointCoordinates.lastIndex - indexInFeature
            )
            featuresBefore.add(featureBefore)
            featuresAfter.add(0, featureAfter)
        } else {
            // Neither neighbour is close, so the halves split between positions 1 and 2 and both
            // receive the plumb point: 0..1 plus plumb, then plumb plus 2..4.
            val (featureBefore, featureAfter) = split(
                midPointFeature,
                indexInFeature + 1,
                midPointCoordinates.lastIndex - indexInFeature,
                withPlumbLocation = true
            )
            featuresBefore.add(featureBefore)
            featuresAfter.add(0, featureAfter)
        }

        val speedToUse = segment.meta?.routing?.speed ?: routingSpeed

        // Must run before merging so each half's segment offsets are rescaled to start at 0 before
        // normalization.
        normalizeOffsets(featuresBefore, featuresAfter)

        val before =
            segment.newBuilder()
                .from(
                    TourStatistics.normalizeWithMeta(
                        GeoJsonUtils.merge(featuresBefore),
                        speedToUse,
                        categoryTree = routingCategoryTree,
                    )
                )
                .build()

        // The second half is built from a fresh builder. Only routing and input type are copied
        // from the old meta, with MANUAL as the default. Its point is the first feature of
        // featuresAfter, which always exists because the split half was inserted at index 0.
        val after = Segment.builder()
            .from(
                TourStatistics.normalizeWithMeta(
                    GeoJsonUtils.merge(featuresAfter),
                    speedToUse,
                    categoryTree = routingCategoryTree,
                )
            )
            .meta(
                Segment.Meta.builder()
                    .routing(segment.meta?.routing)
                    .inputType(segment.meta?.inputType ?: InputType.MANUAL)
                    .point(featuresAfter.first().point)
                    .build()
            )
            .build()

        return Pair(before, after)
    }

    fun splitIntoThree(): Triple<Segment?, Segment, Segment?>? {
        // Only segments that TourStatistics reports as having user input are split into three;
        // otherwise the result is null.
        if (!TourStatistics.hasUserInput(segment)) {
            return null
        }
        val coordinates = segment.main?.joinedCoordinates() ?: listOf()
        val indexPointBefore = coordinates.indexOf(pointBefore)
        val indexPointAfter = coordinates.indexOf(pointAfter)
        // Both neighbours must appear in the joined coordinates, otherwise the result is null.
        if ((indexPointBefore == -1) || (indexPointAfter == -1)) {
            return null
        }
        // No outer piece is made when a neighbour is already the first or last coordinate.
        val needToSplitBefore = indexPointBefore > 0
        val needToSplitAfter = indexPointAfter < coordinates.lastIndex
        val speedToUse = segment.meta?.routing?.speed ?: routingSpeed

        // The leading piece keeps coordinates up to and including pointBefore and carries over the
        // existing meta, marked MANUAL. For 10 coordinates with pointBefore at 3 and pointAfter at
        // 4, it holds 0..3.
        val remainedSegmentBeforeCrop = if (needToSplitBefore) {
            val remainedCoordinatesBeforeCrop =
                coordinates.take(indexPointBefore + 1)
            Segment.builder()
                .from(
                    TourStatistics.fromCoordinates(
                        remainedCoordinatesBeforeCrop,
                        speedToUse
                    )
                )
                .meta(
                    segment.meta.segmentMetaBuilderOrNew()
                        .point(remainedCoordinatesBeforeCrop.first())
                        .inputType(InputType.MANUAL)
                        .build()
                )
                .build()
        } else {
            null
        }
        // The middle piece holds the single point pointBefore, marked ROUTING.
        val croppedSegment =
            segment.newBuilder().from(
                TourStatistics.fromCoordinates(
                    listOf(pointBefore), speedToUse
                )
            ).meta(
                if (needToSplitBefore) {
                    // The original meta goes with the leading piece when there is one; otherwise
                    // the middle piece inherits it.
                    Segment.Meta.builder()
                } else {
                    segment.meta.segmentMetaBuilderOrNew()
                }
                    .point(pointBefore)
                    .inputType(InputType.ROUTING)
                    .build()
            )
                .build()
        val remainedSegmentAfterCrop = if (needToSplitAfter) {
            val remainedCoordinatesAfterCrop =
                coordinates.takeLast(coordinates.size - indexPointAfter)
            Segment.builder()
                .from(
                    TourStatistics.fromCoordinates(
                        remainedCoordinatesAfterCrop, speedToUse
                    )
                )
                .meta(
                    Segment.Meta.builder()
                        .point(pointAfter)
                        .inputType(InputType.MANUAL)
                        .build()
                )
                .build()
        } else {
            null
        }

        return Triple(
            remainedSegmentBeforeCrop,
            croppedSegment,
            remainedSegmentAfterCrop
        )
    }

    fun rescaleSegments(features: MutableList<GeoJsonFeature>, featureScaleRatio: Double) {
        val listIterator = features.listIterator()
        var prevOffset = 0.0
        while (listIterator.hasNext()) {
            val feature = listIterator.next()
            val type = feature.properties?.path("type")?.asText()

            // Features that are not typed "segment", or that lack numeric offsets, are left
            // untouched and do not advance the running offset.
            if (type != "segment") continue

            val from = feature.properties.path("from").asDouble(Double.NaN)
            val to = feature.properties.path("to").asDouble(Double.NaN)

            if (from.isNaN() || to.isNaN()) continue

            // Each feature's length is scaled and laid end to end from the previous end, capped at
            // 1.0. With ratio 2, offsets 0..0.2 and 0.2..0.5 become 0..0.4 and 0.4..1.0.
            val newTo = (prevOffset + (to - from) * featureScaleRatio).coerceAtMost(1.0)

            val newFeature = feature.newBuilder()
                .removeProperty("from")
                .removeProperty("to")
                .addProperty("from", prevOffset)
                .addProperty("to", newTo)
                .build()

            listIterator.set(newFeature)

            prevOffset = newTo
        }
    }

    fun normalizeOffsets(
        featuresBefore: MutableList<GeoJsonFeature>,
        featuresAfter: MutableList<GeoJsonFeature>
    ) {
        // The split position is the "from" of the first usable segment feature in the second half.
        // If there is none, both lists stay as they are.
        val offset = featuresAfter.firstOrNull { feature ->
            val properties = feature.properties ?: return@firstOrNull false
            val type = properties.path("type").asText()
            val from = properties.path("from").asDouble(Double.NaN)
            type == "segment" && !from.isNaN()
        }?.properties?.path("from")?.asDouble() ?: return

        // Stretches each side to fill 0..1. With offset 0.4, the first side is scaled by 2.5 and
        // the second by 1/0.6. An offset of 0 makes the first ratio infinite, so any first-side
        // feature with positive length is capped at 1.0.
        rescaleSegments(featuresBefore, 1.0 / offset)
        rescaleSegments(featuresAfter, 1.0 / (1.0 - offset))
    }

    // Splits a feature into its first and last coordinates, dividing its from/to offsets and timestamps
    fun split(
        midPointFeature: GeoJsonFeature,
        takeFirst: Int,
        takeLast: Int,
        withPlumbLocation: Boolean = false
    ): Pair<GeoJsonFeature, GeoJsonFeature> {
        val midCoordinates = midPointFeature.joinedCoordinates()
        val alphaMidCoordinates = midCoordinates.take(takeFirst).toMutableList()
        val omegaMidCoordinates = midCoordinates.takeLast(takeLast).toMutableList()

        // Timestamps are read as longs, one per coordinate; a missing "times" property leaves the
        // list empty.
        val times = (midPointFeature.properties?.get("times")?.toList()
            ?.map { node -> node.asLong() } ?: emptyList()).toMutableList()

        // The plumb point closes the first half and opens the second, so the two lines meet there.
        if (withPlumbLocation) {
            alphaMidCoordinates.add(plumbPoint)
            omegaMidCoordinates.add(0, plumbPoint)
        }

        val wholeJsonLineString =
            LineString.builder().coordinates(midCoordinates).build()

        val alphaJsonLineString =
            LineString.builder().coordinates(alphaMidCoordinates).build()

        val omegaJsonLineString =
            LineString.builder().coordinates(omegaMidCoordinates).build()

        // The first half's share of the geometric length places the split inside the offset range.
        // Because the plumb point is included, the share reflects where it lies.
        val fromToQuotient = GeoJsonUtils.length(alphaJsonLineString) / GeoJsonUtils.length(wholeJsonLineString)

        val from = midPointFeature.properties?.get("from")
            ?.asDouble(Double.NaN) ?: Double.NaN
        val to = midPointFeature.properties?.get("to")
            ?.asDouble(Double.NaN) ?: Double.NaN

        var alphaFeature = alphaJsonLineString.asFeature()
        var omegaFeature = omegaJsonLineString.asFeature()

        // Offsets are interpolated only when both exist. For from 0.2, to 0.6 and a share of 0.25,
        // the split is at 0.3, giving halves of 0.2..0.3 and 0.3..0.6. Without offsets, both
        // halves are bare features.
        if (!from.isNaN() && !to.isNaN()) {
            val splitOffset = (to - from) * fromToQuotient + from
            alphaFeature = alphaFeature.newBuilder()
                .properties(midPointFeature.properties)
                .removeProperty("to")
                .addProperty("to", splitOffset)
                .build()
            // Both halves copy all the original properties before the offsets are rewritten.
            omegaFeature = omegaFeature.newBuilder()
                .properties(midPointFeature.properties)
                .removeProperty("from")
                .removeProperty("to")
                .addProperty("from", splitOffset)
                .addProperty("to", to)
                .build()
        }

        if (times.isNotEmpty()) {
            val alphaTimestamps = times.take(takeFirst).toMutableList()
            val omegaTimestamps = times.takeLast(takeLast).toMutableList()

            // The duplicated vertex reuses the adjacent timestamp, so each half keeps one time per
            // coordinate.
            if (withPlumbLocation) {
                alphaTimestamps.add(alphaTimestamps.last())
                omegaTimestamps.add(0, omegaTimestamps.first())
            }
            // New times are written only when the counts match the coordinates. Otherwise, halves
            // that copied the original properties keep the full original array.
            if (alphaTimestamps.size == alphaMidCoordinates.size && omegaTimestamps.size == omegaMidCoordinates.size) {
                val newAlphaTimestamps =
                    ObjectMappers.getSharedMapper().createArrayNode()
                for (time in alphaTimestamps) {
                    newAlphaTimestamps.add(time)
                }
                val newOmegaTimestamps =
                    ObjectMappers.getSharedMapper().createArrayNode()
                for (time in omegaTimestamps) {
                    newOmegaTimestamps.add(time)
                }
                alphaFeature = alphaFeature.newBuilder()
                    .removeProperty("times")
                    .addProperty("times", newAlphaTimestamps)
                    .build()
                omegaFeature = omegaFeature.newBuilder()
                    .removeProperty("times")
                    .addProperty("times", newOmegaTimestamps)
                    .build()
            }
        }

        return Pair(alphaFeature, omegaFeature)
    }
}
