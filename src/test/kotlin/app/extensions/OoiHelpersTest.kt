package app.extensions

import android.content.ClipboardManager
import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.navigation.R
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The rules of the OOI helpers, the builder helpers and the clipboard text helpers. */
@RunWith(RobolectricTestRunner::class)
class OoiHelpersTest {

    private val line = LineString.builder().coordinates(listOf(ApiLocation(50.0, 10.0, 400.0), ApiLocation(50.01, 10.0, 450.0))).build()

    private fun segment(input: InputType) = Segment.builder().from(line).meta(Segment.Meta.builder().inputType(input).build()).build()

    private val cycling = CategoryTree.builder().id("8982361").routing(CategoryTree.Routing(categoryName = "cycling", speed = CategoryTree.Speed(15.0))).build()

    @Test
    fun typePredicatesNeedTheSnippetClassAndItsLabelOrData() {
        assertTrue(PoiSnippet("1").isPoiType())
        assertFalse(TourSnippet("2").isPoiType())
        val classified = HutSnippet("3", labels = setOf(Label.CLASSIFIED_POI))
        assertTrue(classified.isClassifiedPoi() && !classified.isNotClassifiedPoi())
        assertTrue(!PoiSnippet("4").isClassifiedPoi() && PoiSnippet("4").isNotClassifiedPoi())
        assertFalse(TourSnippet("5").isClassifiedPoi() || TourSnippet("5").isNotClassifiedPoi())
        val map = OtherSnippet("6", data = OtherSnippetData(OtherSnippetData.Type.MAP))
        assertTrue(map.hasOtherDataType(OtherSnippetData.Type.MAP) && !map.hasOtherDataType(OtherSnippetData.Type.FILE))
        assertEquals(75L, PoiSnippet("7", notificationDistance = 75.9).getNotificationDistanceOrDefault())
        assertEquals(-5L, HutSnippet("8", notificationDistance = -5.5).getNotificationDistanceOrDefault())
        assertEquals(50L, PoiSnippet("9").getNotificationDistanceOrDefault())
        assertEquals(50L, TourSnippet("10").getNotificationDistanceOrDefault())
    }

    @Test
    fun addressesKeepTheirKeysAndFormatLineByLine() {
        val address = Address.builder().street("Gabelbach").housenumber("1").zipcode("98693").town("Ilmenau")
            .withCounty("Ilm-Kreis").withState("Thüringen").withTitle("Jagdhaus").build()
        assertEquals("Gabelbach 1\n98693 Ilmenau\nIlm-Kreis\nThüringen", address.formatAddress())
        assertEquals("Gabelbach 1, 98693 Ilmenau", address.formatAddress(", ", omitCountyAndState = true))
        assertEquals("Jagdhaus", address.title)
        assertNull(address.newBuilder().set("title", 5).build().title)
        assertEquals("98693", Address.builder().housenumber("1").zipcode("98693").country(" ").build().formatAddress())
    }

    @Test
    fun routingGoesOnRoutedSegmentsAndOnThePath() {
        val path = TourPath.builder().segments(listOf(segment(InputType.ROUTING), segment(InputType.MANUAL))).build().applyRoutingToPath(cycling)
        assertEquals(Routing("cycling", 15.0), path.segments[0].meta.routing)
        assertNull(path.segments[1].meta.routing)
        assertEquals(Routing("cycling", 15.0), path.meta.routing)
        val meta = path.segments[0].main!!.get("meta")!!
        assertEquals(50.0, meta.path("ascent").asDouble(), 0.0)
        assertEquals(meta.path("length").asDouble() / (15 / 3.6) / 60, meta.path("duration").asDouble(), 0.001)
        assertTrue(null.applyRoutingToPath(cycling).segments.isEmpty())
    }

    @Test
    fun metricsComeFromThePathSummary() {
        val path = TourPath.builder().segments(listOf(segment(InputType.MANUAL), segment(InputType.MANUAL))).build().applyRoutingToPath(cycling)
        val metrics = path.getMetrics()!!
        assertEquals(path.meta.summary.length.roundToInt(), metrics.length)
        assertEquals(100, metrics.elevation!!.ascent)
        assertEquals(0, metrics.elevation!!.minAltitude)
        assertEquals(path.meta.summary.duration, metrics.duration!!.minimal!!, 0.0)
        assertEquals(path.meta.summary.trackDistance.roundToInt(), path.getMetrics(true)!!.length)
    }

    @Test
    fun segmentsAreFoundByTheirIdOrTheirObjectsId() {
        val path = TourPath.builder().segments(listOf(Segment("s1", null, null), Segment("s2", null, Segment.Meta(ooi = RelatedOoi(id = "40211904"))))).build()
        assertEquals(1, path.indexOfSegment("s2"))
        assertEquals(1, path.indexOfSegment("40211904"))
        assertEquals(-1, path.indexOfSegment("s3"))
    }

    @Test
    fun aNewSeasonHasEveryMonthNoAndAnOldOneKeepsItsMonths() {
        val new = null.seasonBuilderOrNew().build()
        assertTrue((1..12).all { new.month(it) == Season.State.NO })
        val old = Season.builder().march(Season.State.YES).build().seasonBuilderOrNew().build()
        assertEquals(Season.State.YES, old.month(3))
        assertNull(old.month(4))
        assertEquals(Texts("Ridge walk"), Texts("Ridge walk").textsBuilderOrNew().build())
    }

    @Test
    fun textsAreWrappedAndCopiedToTheClipboard() {
        assertEquals("<em><strong>Go</strong></em>", "Go".wrapStrongAndEm())
        val context = RuntimeEnvironment.getApplication()
        "Rennsteig".copyToClipboard(context)
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("text", clip.description.label)
        assertEquals("Rennsteig", clip.getItemAt(0).text)
        assertEquals(context.getString(R.string.action_copied_to_clipboard), ShadowToast.getTextOfLatestToast())
        "Oberhof".copyToClipboard(context, showToast = false)
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
