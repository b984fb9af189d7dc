/*
 * Exercises TrackingController and RouteCourseManager directly on the application context, with no
 * screen: GpsFixes feeds fixes, and the LiveData from startTracking exposes the recording. start()
 * must come first in any test that reads track(), because it sets recording and observes it for
 * the whole test. Segment sizes are checked in memory through sizes() and in the repository
 * through stored(). Simulated time from GpsFixes drives the autosave, and real time does not.
 */
package com.zendelix.showcase.recorder

import androidx.lifecycle.LiveData
import com.zendelix.navigation.R
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import recording.RecordingManager
import tracking.TrackingController
import viewmodel.RecordingViewModel

/** The rules the recording rests on: the layout of the recorded path, saving, waypoints, templates. */
class TrackingRulesTest : AppTestBase() {

    private val app = RuntimeEnvironment.getApplication()
    private val gps = GpsFixes(app)
    private val manager = RouteCourseManager(app)
    private val controller = TrackingController(app, manager)
    /**
     * Set by start(); track() throws while it is unset or while it holds no track.
     */
    private lateinit var recording: LiveData<TrackingController.RecordingState>

    private fun track(): Track = recording.value!!.track!!
    private fun sizes() = track().path.segments.map { it.main.joinedCoordinates().size }
    /**
     * Returns null while nothing is stored; an empty list means the track is saved but has no
     * segments yet.
     */
    private fun stored() = RepositoryManager.instance(app).tracks.load(track().id)?.execute()?.path?.segments?.map { it.main.joinedCoordinates().size }

    private fun start() {
        recording = controller.startTracking(null, true)
        // Observing forever keeps the LiveData active for the whole test, since no lifecycle owner
        // observes it here.
        recording.observeForever { }
        idle()
    }

    @Test
    fun theCurrentSegmentAndItsTailTakeTheFixesTheAutosaveRunsEveryTwoMinutesAndAResumeOpensASegment() {
        start()
        // A second start while recording returns the same LiveData, even with other arguments.
        assertSame(recording, controller.startTracking("other", false))
        gps.fix(50.70, 10.70)
        // The first fix creates the stored copy, still without segments.
        idleUntil { stored() == emptyList<Int>() }
        gps.fix(50.70, 10.71)
        gps.fix(50.70, 10.72, accuracy = 80f)
        // The 80 m accuracy fix is not added to the segment, so sizes stay [2, 1].
        assertEquals(listOf(2, 1), sizes())
        gps.fix(50.70, 10.72, seconds = 90)
        assertEquals(listOf(3, 1), sizes())
        // The inaccurate fix stays in the raw line only
        assertEquals(4, track().rawGeoJson!!.coordinates.size)
        // 300 ms of real time do not trigger the autosave; only simulated time counts.
        Thread.sleep(300)
        assertEquals(emptyList<Int>(), stored())
        // The simulated gaps since the first fix are 10 + 10 + 90 + 10 = 120 s, so this fix
        // reaches two minutes and the autosave writes [4, 1].
        gps.fix(50.70, 10.73, seconds = 10)
        idleUntil { stored() == listOf(4, 1) }
        assertEquals(listOf(4, 1), stored())

        // Pausing and starting again adds a one-point segment, giving [4, 1, 1].
        manager.pause()
        manager.start()
        // The pause point and the tail at the same spot: a save keeps only the pause point
        assertEquals(listOf(4, 1, 1), sizes())
        controller.saveTrack()
        assertEquals(listOf(4, 1), sizes())
        // The second pause and resume, followed by a fix 60 s later at a new spot, lead to [4, 2,
        // 1, 1].
        manager.pause()
        manager.start()
        gps.fix(50.70, 10.74, seconds = 60)
        assertEquals(listOf(4, 2, 1, 1), sizes())
        // The two-point segment is flagged as a pause segment, the one after it is flagged false,
        // and the first and last carry no flag.
        assertEquals(listOf(null, true, false, null), track().path.segments.map { it.meta.isPauseSegment })
    }

    @Test
    fun aWaypointWithoutTitleIsNamedByItsPlaceAndUnknownSegmentsAreLeftAlone() {
        start()
        gps.fix(50.70, 10.70)
        gps.fix(50.70, 10.71)
        val segment = track().path.segments[0]
        // An unknown segment id changes nothing, so waypoints stay null.
        controller.setWaypoint("unknown", "A", WaypointIcon(WaypointIcon.Name.FLAG), null)
        assertNull(track().waypoints)
        // A null title is replaced by a non-empty name that differs from the manual waypoint
        // string, and the same title goes into the segment's meta.
        controller.setWaypoint(segment.id, null, WaypointIcon(WaypointIcon.Name.FLAG), null)
        val title = track().waypoints!!.single().title!!
        assertTrue(title != app.getString(R.string.manually_waypoint) && title.isNotEmpty())
        assertEquals(title, track().path.segments[0].meta.title)
        // Removing clears the title from every segment and leaves an empty waypoint list.
        controller.removeWaypoint(segment.id)
        assertEquals(listOf(null, null), track().path.segments.map { it.meta.title })
        assertEquals(emptyList<Any>(), track().waypoints)
    }

    @Test
    fun templatesNeedARecordingAndAnUnknownTourEndsInAnError() {
        // Switching templates before any recording exists throws, which runCatching records as a
        // failure.
        assertTrue(runCatching { controller.switchTemplate(TrackingController.TemplateMode.TEMPLATE, "31950398") }.isFailure)
        start()
        // The state is BUSY right after the call and becomes ERROR after idling, while the
        // recording keeps running with no template.
        controller.setTemplate(TrackingController.TemplateMode.TEMPLATE, "unknown", null, false)
        assertEquals(RecordingViewModel.LoadState.BUSY, controller.getStateData().value)
        idleUntil { controller.getStateData().value == RecordingViewModel.LoadState.ERROR }
        assertEquals(RecordingViewModel.LoadState.ERROR, controller.getStateData().value)
        assertEquals(RecordingManager.State.STARTED, manager.state)
        assertNull(recording.value!!.template)
    }
}
