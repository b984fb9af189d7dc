/*
 * Tests TrackCropViewModel against the twenty-minute walk from TrackTestData and against a
 * three-segment track built here, then drives the share screen through a launched activity. Each
 * crop model is loaded from a Bundle and used only once its preview is published, so every call
 * sees a loaded track. Cut times are checked both as absolute timestamps and as offsets from the
 * first fix, and across segments with and without times. The sharing test switches the network off
 * before clicking share, then opens the share dialog and waits for its toast.
 */
package com.zendelix.showcase.track

import android.net.ConnectivityManager
import android.os.Bundle
import app.content.ShareTrackFragment
import app.crop.BaseViewModel
import app.crop.TrackCropViewModel
import app.fragments.ShareDialogFragment
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.AppTestBase
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The rules of the crop and the error paths of sharing. */
class TrackRulesTest : AppTestBase() {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own parsed copy
     * of the walk.
     */
    private val walk = TrackTestData.recordedTrack()

    private fun cropModel(track: Track = walk) = TrackCropViewModel(RuntimeEnvironment.getApplication()).apply {
        // The track goes in both as its id and inside the arguments Bundle under ARG_TRACK.
        load(track.id, Bundle().apply { BundleUtils.put(this, BaseViewModel.ARG_TRACK, track) })
        // Returns only once the preview exists, so later calls work on a loaded track.
        idleUntil { cropPreviewLiveData.value != null }
    }

    /** Three walks of ten minutes, begun at minutes 0, 20 and 40; the ones that [timed] says carry times. */
    private fun threeWalks(timed: List<Boolean> = listOf(true, true, true)): Track {
        // Segment s takes point indices 11s to 11s+10, so the three lines follow on from each
        // other with no shared point.
        val segments = (0..2).joinToString(",") { s ->
            val coordinates = (0..10).joinToString(",") { "[${10.80 + (s * 11 + it) * 0.00137}, 50.60, 700]" }
            // Times run from minute 20s: for s = 1, point 5 is minute 25, leaving ten untimed
            // minutes between walks.
            val times = (0..10).joinToString(",") { "${TrackTestData.START + (s * 20 + it) * 60_000L}" }
            """{"id": "s${s + 1}", "main": {"type": "FeatureCollection", "features": [{"type": "Feature",
                "properties": {${if (timed[s]) "\"times\": [$times]" else ""}}, "geometry": {"type": "LineString", "coordinates": [$coordinates]}}]}}"""
        }
        // The metrics carry only a length and no duration.
        return ObjectMappers.getSharedMapper().readValue("""{"id": "track-3", "type": "track", "title": "Three walks",
            "category": {"id": "8982350", "title": "Hiking trail"}, "metrics": {"length": 4000}, "path": {"segments": [$segments]}}""", Track::class.java)
    }

    @Test
    fun cropPointsCutTimesAndDuration() {
        val model = cropModel()
        // 0 % is the second fix; a fraction past the end finds none
        assertEquals(1, model.findCropLocation(walk, 0.0)!!.locationNumber)
        // A copy with its metrics removed gives null even at the middle.
        assertNull(model.findCropLocation(walk.newBuilder().metrics(null).build(), 0.5))
        // Twenty minutes lie between the first and the last of the 21 fixes, which is 1,200,000
        // ms.
        assertEquals(20 * 60_000L, model.calculateDuration(walk.path.segments))
        assertEquals(0L, model.calculateDuration(emptyList()))
        val start = TrackCropViewModel.CropLocation("s1", walk.path.asGeoJson().joinedCoordinates()[5], 5)
        val end = TrackCropViewModel.CropLocation("s1", walk.path.asGeoJson().joinedCoordinates()[15], 15)
        // The returned pair is absolute: fix 5 is START plus 5 × 60,000 ms, and fix 15 is START
        // plus 900,000 ms.
        assertEquals(TrackTestData.START + 300_000L to TrackTestData.START + 900_000L, model.calculateCutTimes(start, end, 0.25, 0.75))
        // The stored cut times are offsets from the first fix, not epoch times.
        assertEquals(300_000L, model.cutStartTime)
        assertEquals(900_000L, model.cutEndTime)

        // Cut in the first and second walk: the second counts the first whole, the third counts for none
        val three = threeWalks()
        val walks = cropModel(three)
        // Builds a location from that segment's own coordinates, using the id s1 to s3 that
        // threeWalks gives.
        fun at(segment: Int, index: Int) = TrackCropViewModel.CropLocation("s${segment + 1}", three.path.segments[segment].asGeoJson().joinedCoordinates()[index], index)
        walks.calculateCutTimes(at(0, 5), at(1, 5), 0.2, 0.5)
        // The end is the whole first walk (10 min) plus five minutes into the second; the
        // ten-minute gap between them is not counted.
        assertEquals(5 * 60_000L to 15 * 60_000L, walks.cutStartTime to walks.cutEndTime)
        // Only the last walk has times: it has no duration
        assertEquals(0L, cropModel(threeWalks(listOf(false, false, true))).cutEndTime)
    }

    @Test
    fun cropBetweenTwoFractionsOfOneSegmentKeepsTheMiddleAndDiscardRestores() {
        val model = cropModel()
        model.addCropMarker(0.6, 0.4)
        // Markers given as 0.6 then 0.4 leave all 21 fixes in the edited track.
        assertEquals(21, model.editedTrackLiveData().value!!.path.asGeoJson().joinedCoordinates().size)
        model.addCropMarker(0.25, 0.75)
        val cropped = model.editedTrackLiveData().value!!
        // A cut inside one segment keeps a single segment.
        assertEquals(1, cropped.path.segments.size)
        // The preview's samples before 25 % and 75 % of the length fall on the 6th and 16th fix
        val fixes = walk.path.asGeoJson().joinedCoordinates()
        assertEquals(fixes[5] to fixes[15], cropped.path.asGeoJson().joinedCoordinates().let { it.first() to it.last() })
        // Discarding puts back the loaded track's coordinates.
        model.discardCrop()
        assertEquals(walk.path.asGeoJson().joinedCoordinates(), model.editedTrackLiveData().value!!.path.asGeoJson().joinedCoordinates())
    }

    @Test
    fun sharingOfflineOrWithoutTheServerTellsWhy() {
        val controller = launch()
        val activity = controller.get()
        activity.openFragment(ShareTrackFragment.create(walk), null)
        // Runs the fragment transaction so the share view exists before it is read.
        idle()
        val share = activity.fragmentAdapter.currentFragment as ShareTrackFragment
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Clears the active network so the app sees the device as offline.
        connectivity.setActiveNetworkInfo(null)
        share.requireView().findViewById<android.view.View>(R.id.button_share).performClick()
        assertEquals(activity.getString(R.string.alert_sharing_online), ShadowToast.getTextOfLatestToast())
        // The stand-in holds no such track
        share.showFragment(ShareDialogFragment.newInstance(walk.id, "Rennsteig walk"), "share")
        // The dialog's answer arrives later, so the test idles until that toast appears.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.no_server_connect) }
        assertEquals(activity.getString(R.string.no_server_connect), ShadowToast.getTextOfLatestToast())
    }
}
