/*
 * Tests the planner's geometry rules in RouteEditor, TourStatistics, RouteMatching and
 * LocationDataCache. All of them use one fixed row of six points about 111 m apart on a single
 * meridian. `segment` merges one line feature into a segment whose meta holds the first point and
 * an input type. `splitter` wraps a segment in a one-segment path and asks RouteEditor for a
 * splitter at a location and tolerance, which the tests then split, split into three, move or
 * trim. The later tests rebuild a whole tour from a path and fill a path's titles, addresses and
 * altitudes from a location cache.
 */
package app.geo

import app.extensions.title
import app.extensions.withTitle
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.WayType
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.modules.RoutingModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of the planner's geometry: splitting, moving and trimming segments, metrics, and the cache. */
@RunWith(RobolectricTestRunner::class)
class GeometryRulesTest {

    /** Positions 111 m apart along a meridian. */
    private val c = (0..5).map { ApiLocation(50.0 + it * 0.001, 10.0) }
    /**
     * The tour rebuild below uses this category with the default routing.
     */
    private val category = CategoryTree("1", "Hiking", OoiType.TOUR, RoutingModule.DEFAULT_ROUTING, null)

    /**
     * Optional properties, such as a way type or from/to offsets, become the properties of the
     * single line feature.
     */
    private fun segment(points: List<ApiLocation>, type: InputType = InputType.MANUAL, properties: ObjectNode? = null) = Segment.builder()
        .from(GeoJsonUtils.merge(listOf(LineString.builder().coordinates(points).build().asFeature(properties))))
        .meta(Segment.Meta(point = points.first(), inputType = type)).build()

    /**
     * The wrapper path holds only this segment, so the lookup is always made by the segment's own
     * id. The `!!` treats a missing splitter as a test failure.
     */
    private fun splitter(segment: Segment, at: ApiLocation, tolerance: Double) =
        RouteEditor.findSplitter(TourPath.builder().add(segment).build(), segment.id, at, tolerance, 4.0, null)!!

    /**
     * Returns the coordinates of the main feature joined into one list, which the tests compare
     * point by point.
     */
    private fun Segment.line() = main.joinedCoordinates()

    @Test
    fun splitSnapsToAVertexWithinToleranceElseBothHalvesMeetAtThePlumbPoint() {
        val line = segment(c.take(5))
        // The tap is about 7 m east and 1 m north of c[2], which is inside the 20 m tolerance, so
        // the cut snaps to that vertex and both halves share it.
        val (before, after) = splitter(line, ApiLocation(50.00201, 10.0001), 20.0).split()
        assertEquals(listOf(c.take(3), c.subList(2, 5)), listOf(before.line(), after.line()))
        // The first half keeps the original id. The second half starts at the cut vertex and keeps
        // the manual input type.
        assertEquals(listOf(line.id, c[2], InputType.MANUAL), listOf(before.id, after.point, after.meta.inputType))

        // With zero tolerance nothing snaps, so the foot of the perpendicular at latitude 50.0025
        // is inserted as a new point that ends one half and starts the other.
        val (alpha, omega) = splitter(line, ApiLocation(50.0025, 10.0001), 0.0).split()
        val plumb = alpha.line().last()
        assertEquals(50.0025, plumb.latitude, 1e-9)
        assertEquals(listOf(c.take(3) + plumb, listOf(plumb) + c.subList(3, 5)), listOf(alpha.line(), omega.line()))
    }

    @Test
    fun halvesOfASplitGetOffsetsSpanningTheirOwnSegment() {
        // Each feature carries from/to offsets that are fractions of the segment before the split.
        fun feature(from: Double, to: Double) = LineString.builder().coordinates(c.take(2)).build()
            .asFeature(ObjectMappers.getSharedMapper().createObjectNode().put("type", "segment").put("from", from).put("to", to))
        val splitter = splitter(segment(c.take(3)), c[1], 1.0)
        val before = mutableListOf(feature(0.0, 0.2), feature(0.2, 0.3))
        val after = mutableListOf(feature(0.3, 0.6), feature(0.6, 1.0))
        // Each half's offsets are rescaled to span 0 to 1 of that half alone.
        splitter.normalizeOffsets(before, after)
        fun List<GeoJsonFeature>.offsets() = flatMap { listOf(it.properties!!.path("from").asDouble(), it.properties!!.path("to").asDouble()) }
        // The first half covered 0 to 0.3, so 0.2 becomes 0.2 / 0.3, which is 0.6667.
        assertEquals(listOf(0.0, 0.6667, 0.6667, 1.0), before.offsets().map { Math.round(it * 10000) / 10000.0 })
        // The second half covered 0.3 to 1.0, so 0.6 becomes (0.6 - 0.3) / 0.7, which is 0.4286.
        assertEquals(listOf(0.0, 0.4286, 0.4286, 1.0), after.offsets().map { Math.round(it * 10000) / 10000.0 })
    }

    @Test
    fun splitIntoThreeCutsAUserLineAroundARoutingPoint() {
        val line = segment(c)
        // The location lies between c[2] and c[3], and the cut makes a manual lead ending at c[2],
        // a one-point routed middle at c[2] and a manual tail from c[3].
        val (leading, middle, trailing) = splitter(line, ApiLocation(50.0025, 10.0), 0.0).splitIntoThree()!!
        assertEquals(listOf(c.take(3), listOf(c[2]), c.subList(3, 6)), listOf(leading!!.line(), middle.line(), trailing!!.line()))
        assertEquals(listOf(InputType.MANUAL, InputType.ROUTING, InputType.MANUAL), listOf(leading, middle, trailing).map { it.meta.inputType })
        // The middle piece, not the leading one, keeps the original segment id.
        assertEquals(listOf(c[0], c[2], c[3], line.id), listOf(leading.point, middle.point, trailing.point, middle.id))
        // Splitting into three applies only to a manual line, so a routed segment gives null.
        assertNull(splitter(segment(c, InputType.ROUTING), ApiLocation(50.0025, 10.0), 0.0).splitIntoThree())
    }

    @Test
    fun anEndpointWithinToleranceIsMovedOrTrimmedOtherwiseAVertexIsInserted() {
        val line = segment(c.take(4))
        val to = ApiLocation(50.0012, 10.001)
        // The point is about 2 m from c[1], within the 10 m tolerance, so c[1] is replaced by the
        // target.
        assertEquals(listOf(c[0], to, c[2], c[3]), splitter(line, ApiLocation(50.00102, 10.0), 10.0).moveEndpoint(to).line())
        // The point is about 55 m from both neighbours, so the target is inserted between them as
        // a new vertex.
        assertEquals(listOf(c[0], c[1], to, c[2], c[3]), splitter(line, ApiLocation(50.0015, 10.0), 10.0).moveEndpoint(to).line())
        // Trimming near a vertex removes that vertex.
        assertEquals(listOf(c[0], c[2], c[3]), splitter(line, ApiLocation(50.00102, 10.0), 10.0).trimEndpoint()!!.line())
        // Trimming at a point with no vertex within tolerance gives null.
        assertNull(splitter(line, ApiLocation(50.0015, 10.0), 10.0).trimEndpoint())
    }

    @Test
    fun aRebuiltTourHasThePathsMetricsAndWayTypeLegend() {
        // The altitudes are 500, 540 and 580, so the first segment climbs 80 m.
        val climb = c.take(3).mapIndexed { i, p -> p.copy(altitude = 500.0 + 40 * i) }
        fun way(type: String) = ObjectMappers.getSharedMapper().createObjectNode().put("type", "segment").put("waytype", type).put("from", 0.0).put("to", 1.0)
        // Each segment spans 0.002 degree of latitude, roughly 222 m, and carries a single way
        // type covering offsets 0 to 1.
        val path = TourPath.builder()
            .add(segment(climb, InputType.ROUTING, way("path")).applyMeta())
            .add(segment(listOf(c[2], c[4]), InputType.ROUTING, way("asphalt")).applyMeta())
            .build()
        val tour = RouteEditor.rebuildTour(RuntimeEnvironment.getApplication(), Tour(id = "t", category = category), path, LocationDataCache(RuntimeEnvironment.getApplication()), category)
        // The two 222.4 m segments add up to 444.8 m, which rounds to 445. The ascent comes only
        // from the first segment's 80 m climb.
        assertEquals(listOf(445, 80, 0), tour.metrics!!.let { listOf(it.length, it.elevation!!.ascent, it.elevation!!.descent) })
        // The tour and its client edit end up with equal metrics.
        assertEquals(tour.metrics, tour.clientEdit!!.metrics)
        // The tour's point is the first coordinate of the first segment.
        assertEquals(climb[0], tour.point)
        // The legend has one entry per way type, each carrying that segment's length.
        assertEquals(listOf(WayType.PATH to 222L, WayType.ASPHALT to 222L), tour.wayTypeInfo!!.legend.map { it.type to Math.round(it.length) })
        // The way-type elements are placed as fractions of the whole tour, so the two halves meet
        // at 0.5.
        assertEquals(listOf(0.0, 0.5, 0.5, 1.0), tour.wayTypeInfo!!.elements.flatMap { listOf(Math.round(it.from * 100) / 100.0, Math.round(it.to * 100) / 100.0) })
    }

    /**
     * The tour rebuild reads statistics from the main feature's meta, so the meta is normalized
     * into the feature first.
     */
    private fun Segment.applyMeta() = newBuilder().from(TourStatistics.normalizeWithMeta(main, 4.0)).build()

    @Test
    fun duplicatesGoTheNearestVertexMeasuresAlongTheLineAndThePlumbFallsOnTheNearestPiece() {
        // Only repeats that sit next to each other are merged, so the later return to c[0] is
        // kept.
        assertEquals(listOf(c[0], c[1], c[0]), TourStatistics.dedupeCoordinates(listOf(c[0], c[0], c[1], c[0])))
        val (toPoint, toEnd) = RouteEditor.distanceAlongLine(LineString.builder().coordinates(c.take(3)).build(), ApiLocation(50.0, 10.0001))
        // The point is about 7 m east of the start. That gives 7 to the point, and 229 to the end,
        // which is the 222 m line plus that gap. Both values are truncated to whole metres.
        assertEquals(listOf(7, 229), listOf(toPoint.toInt(), toEnd.toInt()))
        val plumb = RouteMatching.calculatePlumb(c.take(4), ApiLocation(50.0025, 10.001))!!
        // The perpendicular from a point beside the c[2]–c[3] stretch lands on that piece, so the
        // index is 2 and the foot lies on the meridian.
        assertEquals(2, plumb.index)
        assertEquals(50.0025, plumb.location.latitude, 1e-6)
        assertEquals(10.0, plumb.location.longitude, 1e-9)
    }

    @Test
    fun pathsTakeAddressesAndAltitudesFromTheCacheWhereItHasThem() {
        val cache = LocationDataCache(RuntimeEnvironment.getApplication())
        // The cached address's title is what a segment takes as its own title.
        cache.putAddress(c[0], Address(town = "Oberhof").newBuilder().withTitle("Oberhof").build())
        cache.putAltitude(c[0], 815)
        cache.putAltitude(c[1], 820)
        val waypoint = Segment.builder().from(LineString.builder().coordinates(listOf(c[0])).build())
            .meta(Segment.Meta(point = c[0], inputType = InputType.MANUAL, title = "Pass", waypointIcon = WaypointIcon.Name.FLAG)).build()
        val path = TourPath.builder().add(segment(c.take(2))).add(segment(c.take(2), InputType.ROUTING)).add(waypoint).build()
        val (manual, routed, marked) = TourStatistics.enrichPath(path, cache).segments
        // The manual segment gets the cached title and the altitudes of both cached coordinates.
        assertEquals(listOf("Oberhof", 815.0, listOf(815.0, 820.0)), listOf(manual.meta.title, manual.point!!.altitude, manual.line().map { it.altitude }))
        // The altitudes of a routed segment are not filled from the cache.
        assertEquals(true, routed.line().all { it.altitude.isNaN() })
        // A segment with its own title keeps it and still receives the cached address.
        assertEquals(listOf("Pass", "Oberhof"), listOf(marked.meta.title, marked.meta.address!!.title))
        // A location missing from the cache gives no address, and its own altitude is truncated,
        // so 412.9 gives 412.
        assertEquals(Pair(null, 412), cache.resolve(ApiLocation(1.0, 2.0, 412.9)).let { it.first to it.second })
        // A location with no altitude and no cache entry gives null for both values.
        assertEquals(Pair(null, null), cache.resolve(ApiLocation(1.0, 2.0000001)))
    }
}
