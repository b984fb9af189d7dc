/*
 * Drives the track recorder through MainActivity as a user would: deep links open the screens,
 * GpsFixes feeds simulated fixes, and the RecordingViewModel held by the activity exposes the live
 * recording for assertions. Each test logs in, opens a screen with open(), taps views by id
 * through tap(), and then checks several things: the displayed texts, the in-memory track, the
 * repository copy from stored(), and the requests the server received. open() has to run before
 * gps, recorder, model, track() or tap() are used, because all of them read the lateinit activity.
 */
package com.zendelix.showcase.recorder

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.lifecycle.ViewModelProvider
import app.content.TourPlannerFragment
import app.content.TrackEditFragment
import app.content.TrackRecorderModuleFragment
import app.geo.TourPlannerViewModel
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import recording.RecordingManager
import tracking.TrackingController
import tracking.TrackingSettings
import viewmodel.RecordingViewModel

/** The track recorder's jobs, each as a user reaches them from the start. */
class TrackRecorderTest : AppTestBase() {

    /**
     * Set only by open(); reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /**
     * Lazy, so GpsFixes is built on first use, after open() has set activity; it keeps that first
     * activity for the rest of the test.
     */
    private val gps by lazy { GpsFixes(activity) }
    /**
     * A getter, so it is re-evaluated on each access and follows whichever fragment is current;
     * the cast throws ClassCastException when another screen is in front.
     */
    private val recorder get() = activity.current() as TrackRecorderModuleFragment
    /**
     * ViewModelProvider scoped to the activity returns the same RecordingViewModel on every call,
     * so the test and the recorder screen share one instance.
     */
    private val model get() = ViewModelProvider(activity).get(RecordingViewModel::class.java)
    /**
     * Null until a recording exists, which is why callers use !! only after starting.
     */
    private fun track() = model.recording().value?.track
    /**
     * Loads the saved copy synchronously through execute(), so assertions see what reached the
     * repository rather than the live track; it yields null when nothing is stored under id.
     */
    private fun stored(id: String) = RepositoryManager.instance(activity).tracks.load(id)?.execute()

    /**
     * The permission is granted before launch, so the screen opens without a prompt; a test that
     * wants the prompt has to deny it afterwards.
     */
    private fun open(link: String = "thueringerwald://trackrecorder") {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
    }

    /**
     * Reads the displayed text of a TextView inside the recorder's view, so the assertions compare
     * the exact formatted strings.
     */
    private fun text(id: Int) = recorder.requireView().findViewById<TextView>(id).text.toString()
    /**
     * Idling after the click lets the work the click posted run before the next assertion.
     */
    private fun tap(id: Int) {
        recorder.requireView().findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun recordsTheFixesPausesResumesAndStopsIntoTheSavedTrack() {
        logIn()
        open()
        // With no fix yet, the distance shows zero.
        assertEquals("Distance: 0.00 km", text(R.id.track_recorder_distance))
        // The permission is denied after opening, so the start tap has to ask for it; until an
        // answer arrives, the recorder stays IDLE.
        shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tap(R.id.track_recorder_start)
        // The shadow records the request code, and it is passed back below so that the activity
        // can match the result to its own request.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertEquals(RecordingManager.State.IDLE, model.recorderState().value)
        // The grant goes into the shadow first, so any permission check made inside the result
        // callback already sees it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        // The fixes are 10 s apart on latitude 50.70, each 0.01° of longitude further east; at
        // that latitude 0.01° is about 705 m, so two steps give about 1.41 km, and the altitude
        // rises 500→520→540 for 40 m of ascent.
        gps.fix(50.70, 10.70)
        gps.fix(50.70, 10.71, altitude = 520.0)
        gps.fix(50.70, 10.72, altitude = 540.0)
        val id = track()!!.id
        // The first segment holds the three fixes, and a second segment holds one coordinate.
        assertEquals(listOf(3, 1), track()!!.path.segments.map { it.main.joinedCoordinates().size })
        assertEquals("Distance: 1.41 km", text(R.id.track_recorder_distance))
        assertEquals("Ascent: 40 m", text(R.id.track_recorder_ascent))
        // The stored length must be within 5 m of 1409 m, which is the sum of the two roughly 705
        // m steps.
        assertEquals(1409.0, track()!!.metrics!!.length!!.toDouble(), 5.0)

        // Pausing writes the track; the wait ends once the saved copy has two segments, and the
        // first of them keeps all three fixes.
        tap(R.id.track_recorder_pause)
        idleUntil { stored(id)?.path?.segments?.size == 2 }
        assertEquals(3, stored(id)!!.path.segments[0].main.joinedCoordinates().size)
        tap(R.id.track_recorder_resume)
        // The first fix after resuming comes 300 s later.
        gps.fix(50.70, 10.73, seconds = 300)
        gps.fix(50.70, 10.74)
        assertEquals("Time: 00:30", text(R.id.track_recorder_time))
        // More than two segments shows that resuming opened a new segment behind the paused ones.
        assertTrue(track()!!.path.segments.size > 2)

        tap(R.id.track_recorder_stop)
        // Stopping opens the track editor, and the wait lasts until its view model has loaded
        // data.
        idleUntil { (activity.current() as? TrackEditFragment)?.getEditViewModel()?.getData()?.value != null }
        assertEquals(id, (activity.current() as TrackEditFragment).getEditViewModel().getData().value!!.id)
        // Subtracting one per segment and adding one back removes one coordinate for each of the
        // n−1 joins between segments, so the result has to equal the five fixes given.
        assertEquals(5, stored(id)!!.path.segments.sumOf { it.main.joinedCoordinates().size } - stored(id)!!.path.segments.size + 1)

        // Only the user's save sends the recording to the server
        activity.current()!!.requireView().findViewById<View>(R.id.button_save).performClick()
        // The save tap triggers the upload; the count then asserts that exactly one PUT for this
        // track id was sent.
        idleUntil { server.receivedRequests().any { it.startsWith("PUT oois/$id") } }
        assertEquals(1, server.receivedRequests().count { it.startsWith("PUT oois/$id") })
    }

    /**
     * Finds the first view that all() yields as a TextView with exactly this text; first() throws
     * NoSuchElementException when there is none.
     */
    private fun View.text(text: String): View = all().first { it is TextView && it.text.toString() == text }
    /**
     * Looks up a dialog fragment by tag in the child fragment manager; the nullable cast gives
     * null when no fragment carries the tag.
     */
    private fun Fragment.dialog(tag: String) = childFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun waypoint(title: String, button: String) {
        // Types the title into the first EditText of the waypoint sheet, then presses the button
        // found by its label.
        val sheet = recorder.dialog("waypoint_bottom_sheet")!!.requireView()
        sheet.all().filterIsInstance<EditText>().first().setText(title)
        sheet.text(button).performClick()
        idle()
    }
    /**
     * drop(1) removes the first entry that all() returns for the container; the remaining views
     * are taken as the waypoint rows.
     */
    private fun waypointRows() = recorder.requireView().findViewById<ViewGroup>(R.id.track_recorder_waypoints).all().drop(1)

    @Test
    fun setsUpdatesAndRemovesAWaypointAndAddsAPhotoWhileRecording() {
        logIn()
        open()
        tap(R.id.track_recorder_start)
        gps.fix(50.70, 10.70)
        gps.fix(50.70, 10.71)
        tap(R.id.track_recorder_waypoint)
        waypoint("Spring", "Save")
        assertEquals(listOf("Spring"), track()!!.waypoints!!.map { it.title })
        // The waypoint sits at the last fix, and altitude 500 is the GpsFixes default.
        assertEquals(ApiLocation(50.70, 10.71, 500.0), track()!!.waypoints!!.single().point)

        // Tapping the row reopens the sheet for that waypoint, so saving a new title replaces
        // "Spring" instead of adding a second waypoint.
        waypointRows().single().performClick()
        idle()
        waypoint("Well", "Save")
        assertEquals(listOf("Well"), track()!!.waypoints!!.map { it.title })
        assertEquals(listOf("Well"), waypointRows().map { (it as TextView).text.toString() })
        waypointRows().single().performClick()
        idle()
        waypoint("Well", "Delete")
        // After the delete, the waypoints are an empty list, not null.
        assertEquals(emptyList<Any>(), track()!!.waypoints)
        assertEquals(0, waypointRows().size)

        tap(R.id.track_recorder_photo)
        // A lambda, so each poll looks again: add_image_dialog is nested in the child manager of
        // image_picker_dialog and appears only after later idling.
        val source = { recorder.dialog("image_picker_dialog")?.dialog("add_image_dialog")?.dialog?.window?.decorView }
        idleUntil { source()?.all()?.any { it is TextView && it.text == "Your image 61003002" } == true }
        source()!!.text("Your image 61003002").performClick()
        // images stays null until the picked image has been attached.
        idleUntil { track()!!.images != null }
        assertEquals(listOf("61003002"), track()!!.images!!.map { it.id })
    }

    @Test
    fun followsAPlanFromTheRoutePlannerToItsDestination() {
        logIn()
        // commit() writes synchronously, so the developer feature flag is already set when the
        // planner opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.preference_key_app_developer_feature_flags), true).commit()
        open("thueringerwald://tourplanner")
        val plan = ViewModelProvider(activity).get(TourPlannerViewModel::class.java)
        // The plan takes the first category once the planner has the tree
        idleUntil { plan.categoryTree().value != null }
        // Plans a route between two points on latitude 50.70, 0.08° of longitude apart.
        activity.openFragment(TourPlannerFragment.createForRoute(ApiLocation(50.70, 10.70), ApiLocation(50.70, 10.78)), null)
        idleUntil { plan.tour().value?.path?.segments?.size == 2 }
        val planner = activity.current()!!
        planner.requireView().findViewById<View>(R.id.button_start_tracking).performClick()
        idleUntil { planner.dialog("tour_planner_start_tracking") != null }
        // The tour id is read before confirming, to compare it later with what the recorder was
        // handed.
        val id = plan.tour().value!!.id
        (planner.dialog("tour_planner_start_tracking")!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait covers both switching to the recorder and loading the template.
        idleUntil { activity.current() is TrackRecorderModuleFragment && model.recording().value?.template != null }
        val handed = activity.current()!!.requireArguments().getBundle("intent_data")!!
        // The bundle under "intent_data" carries the tour id, the NAVIGATION mode and
        // discard_background_track=false.
        assertEquals(listOf(id, "NAVIGATION", false), listOf(handed.getString("template_tour_id"), handed.getString("template_mode"), handed.getBoolean("discard_background_track")))
        assertEquals(TrackingController.TemplateMode.NAVIGATION, TrackingSettings(activity).getTemplateMode())
        assertTrue(server.receivedRequests().any { it.startsWith("POST navigation/geojson") })

        // The template's coordinates, used below as the positions of the simulated fixes.
        val route = model.recording().value!!.template!!.joinedCoordinates()
        tap(R.id.track_recorder_start)
        route.first().let { gps.fix(it.latitude, it.longitude) }
        route[route.size / 2].let { gps.fix(it.latitude, it.longitude) }
        // Halfway along, the remaining distance in km must be within 0.5 of half the straight
        // distance between the ends; for example, ends 5.6 km apart expect about 2.8 km.
        assertEquals(route.first().distanceTo(route.last()) / 2000.0, model.course().value!!.distanceToEnd / 1000, 0.5)
        assertTrue(text(R.id.track_recorder_route).endsWith("km to the destination"))
        // A fix at the last route point raises the toast and clears the template from the
        // recording.
        route.last().let { gps.fix(it.latitude, it.longitude) }
        assertEquals("Destination reached", ShadowToast.getTextOfLatestToast())
        assertEquals(null, model.recording().value!!.template)
    }
}
