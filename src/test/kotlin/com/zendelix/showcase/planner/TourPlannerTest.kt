/*
 * Tests for TourPlannerFragment, reached through the bottom bar, the drawer and links, and driven
 * by real touch events on the MapView, by the tools card, by the toolbar menu and by its dialogs.
 * touch() turns map positions into window pixels and dispatches down, move and up events.
 * tapPoints() waits after each tap until one more point is in the plan. Results are read from the
 * activity-scoped TourPlannerViewModel and from the test server's recorded requests.
 */
package com.zendelix.showcase.planner

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.content.EnterCoordinatesFragment
import app.fragments.TourPathEditor as FileImportDialog
import app.content.TourEditFragment
import app.content.TourPlannerFragment
import app.geo.TourPlannerViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import com.zendelix.thueringerwald.R
import community.LoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import upgrade.UpgradeDialog
import java.io.File
import java.time.Duration

/** The route planner's jobs, each as a user reaches them from the start. */
class TourPlannerTest : AppTestBase() {

    /**
     * Three map positions: a and b share a latitude, and c lies south of the point between them.
     */
    private val a = ApiLocation(50.70, 10.70)
    private val b = ApiLocation(50.70, 10.78)
    private val c = ApiLocation(50.68, 10.74)

    /**
     * Opens the activity through a view intent; by default the link leads to the route planner.
     */
    private fun open(link: String = "thueringerwald://tourplanner"): MainActivity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()

    private val MainActivity.planner get() = current() as TourPlannerFragment
    /**
     * The activity-scoped model, which the link-opened planner is read from; the createForTour and
     * createFromTemplate cases below read a fragment-scoped one instead.
     */
    private val MainActivity.model get() = ViewModelProvider(this).get(TourPlannerViewModel::class.java)
    /**
     * Empty when there is no tour or no path yet.
     */
    private fun MainActivity.segments() = model.tour().value?.path?.segments.orEmpty()
    /** The points placed, to a millionth of a degree (as exact as a finger on the screen). */
    private fun MainActivity.points() = segments().map { it.point!!.let { p -> ApiLocation(Math.round(p.latitude * 1e6) / 1e6, Math.round(p.longitude * 1e6) / 1e6) } }
    /**
     * Counts only routing requests, so straight segments can be shown not to call the server.
     */
    private fun routes() = server.receivedRequests().count { it.startsWith("POST routing/route") }

    private fun View.text(text: String): View = all().firstOrNull { it is TextView && it.text.toString() == text && it.isShown }
        ?: throw AssertionError("no \"$text\" among " + all().filterIsInstance<TextView>().map { it.text })
    /**
     * Null when no dialog with that tag is shown.
     */
    private fun Fragment.dialog(tag: String) = childFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun DialogFragment.press(which: Int) = (dialog as AlertDialog).getButton(which).performClick()
    private fun MainActivity.tool(name: String) {
        // The tools are found by their tag inside the tools card.
        planner.requireView().findViewById<View>(R.id.tools_card_view).findViewWithTag<View>(name).performClick()
        idle()
    }
    /**
     * performIdentifierAction runs the menu item with that id on the first Toolbar in the app bar
     * container.
     */
    private fun MainActivity.menu(item: Int) = planner.requireView().findViewById<View>(R.id.fragment_container_app_bar_start).all()
        .filterIsInstance<androidx.appcompat.widget.Toolbar>().first().menu.performIdentifierAction(item, 0)

    private fun MainActivity.mapView() = mapFragment.requireView().findViewById<MapView>(R.id.map_view)

    /** Where the position lies in the window. */
    private fun MainActivity.screen(location: ApiLocation): PointF {
        var point: PointF? = null
        mapView().getMapAsync { point = it.projection.toScreenLocation(LatLng(location.latitude, location.longitude)) }
        idle()
        val origin = IntArray(2).also { mapView().getLocationInWindow(it) }
        // Adds the MapView's window offset, because the touch events are dispatched to the decor
        // view.
        return PointF(point!!.x + origin[0], point!!.y + origin[1])
    }

    /** A finger on the screen a moment after the last: down at the first position, moved through the others, up at the last. */
    private fun MainActivity.touch(vararg at: ApiLocation, hold: Long = 0) {
        // Spaces this touch by one second from the previous one.
        shadowOf(mainLooper).idleFor(Duration.ofSeconds(1))
        val points = at.map { screen(it) }
        val down = SystemClock.uptimeMillis()
        // Every event shares the down time and carries the current uptime, as one continuous
        // gesture.
        fun send(action: Int, p: PointF) = window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0))
        send(MotionEvent.ACTION_DOWN, points.first())
        // A positive hold advances the clock between down and the moves, which turns the gesture
        // into a long press; 1000 ms is used for the segment options below.
        if (hold > 0) shadowOf(mainLooper).idleFor(Duration.ofMillis(hold))
        points.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        // With a single position, down and up land on the same spot and form a tap; with more
        // positions, the points in between become moves, so a drag results.
        send(MotionEvent.ACTION_UP, points.last())
        idle()
    }

    private fun MainActivity.tapPoints(vararg at: ApiLocation) = at.forEach { point ->
        val count = points().size
        touch(point)
        idleUntil { points().size == count + 1 }
    }

    /**
     * The mean of both coordinates; mid(a, b) is (50.70, 10.74).
     */
    private fun mid(from: ApiLocation, to: ApiLocation) = ApiLocation((from.latitude + to.latitude) / 2, (from.longitude + to.longitude) / 2)


    @Test
    fun opensFromTheBarTheDrawerAndBothLinksWithItsHintOnceAndWithPointsTourOrTemplate() {
        val activity = launch().get()
        // The first visit shows the hint. Ticking its box and confirming means opening the planner
        // again through the drawer shows no hint.
        activity.bottomNavigationView.selectedItemId = R.id.route_planner
        idle()
        val hint = activity.planner.dialog("tour_planner_first_launch")!!
        hint.dialog!!.window!!.decorView.all().filterIsInstance<CheckBox>().single().isChecked = true
        hint.press(DialogInterface.BUTTON_POSITIVE)
        idle()
        activity.bottomNavigationView.selectedItemId = R.id.discover_page
        activity.onNavigationItemSelected(activity.navigationView.menu.findItem(R.id.route_planner))
        idle()
        assertNull(activity.planner.dialog("tour_planner_first_launch"))
        // Both link forms must open the planner.
        for (link in listOf("thueringerwald://tourplanner", "https://thueringerwald.zendelix.com/de/routeplanner/")) {
            assertTrue(open(link).current() is TourPlannerFragment)
        }

        // createForRoute starts the plan with the two given points.
        activity.openFragment(TourPlannerFragment.createForRoute(a, b), null)
        idleUntil { activity.points() == listOf(a, b) }
        assertEquals(listOf(a, b), activity.points())
        activity.openFragment(TourPlannerFragment.createForTour("31950398", false), null)
        idleUntil { ViewModelProvider(activity.planner).get(TourPlannerViewModel::class.java).tour().value != null }
        assertEquals("31950398", ViewModelProvider(activity.planner).get(TourPlannerViewModel::class.java).tour().value!!.id)
        activity.openFragment(TourPlannerFragment.createFromTemplate("31950455", null), null)
        val template = ViewModelProvider(activity.planner).get(TourPlannerViewModel::class.java)
        idleUntil { template.tour().value != null }
        // A template gives a new tour, whose id differs from the template's, while the first
        // segment carries the template's six coordinates.
        assertTrue(template.tour().value!!.id != "31950455" && template.tour().value!!.path!!.segments[0].main.joinedCoordinates().size == 6)
    }

    @Test
    fun tapsAddRoutedOrStraightPointsWithFiguresAddressesUndoRedoReverseResetAndCategory() {
        val activity = open()
        val profile = activity.planner.requireView().findViewById<View>(R.id.elevation_profile_view)
        // Two taps make one routed segment and one routing request, and the routed geometry has
        // more than two coordinates.
        activity.tapPoints(a, b)
        assertEquals(1, routes())
        assertEquals(InputType.ROUTING, activity.segments()[0].meta.inputType)
        assertTrue(activity.segments()[0].main.joinedCoordinates().size > 2)
        // The address snippet is filled asynchronously.
        idleUntil { activity.model.snippets().first().title == "Oberhof" }
        assertEquals("Oberhof", activity.model.snippets().first().title)
        // The second child of the elevation profile begins with the distance.
        assertTrue((profile.all()[1] as TextView).text.startsWith("5.6 km"))

        // Switches to straight lines, which shows the beeline dialog. c is then added with no new
        // routing request, as a manual segment of exactly two coordinates.
        activity.tool("TOGGLE_ROUTING_ENGINE")
        assertNotNull(activity.planner.dialog("tour_planner_beeline_enabled"))
        activity.tapPoints(c)
        assertEquals(1, routes())
        assertEquals(listOf(InputType.MANUAL, 2), activity.segments()[1].let { listOf(it.meta.inputType, it.main.joinedCoordinates().size) })

        // Undo drops c. Redo brings it back, and reverse turns a, b, c into c, b, a.
        activity.tool("UNDO")
        idle()
        assertEquals(listOf(a, b), activity.points())
        activity.tool("REDO")
        activity.menu(R.id.tour_planner_reverse)
        idleUntil { activity.points() == listOf(c, b, a) }
        activity.menu(R.id.tour_planner_reset)
        idleUntil { activity.points().isEmpty() }

        activity.tool("SELECT_CATEGORY")
        // The category list is shown in the sub-module container once it has loaded.
        idleUntil { activity.planner.requireView().findViewById<View>(R.id.fragment_container_sub_module).all().any { it is TextView && it.text == "Mountain biking" } }
        activity.planner.requireView().text("Mountain biking").performClick()
        idleUntil { activity.model.tour().value?.category?.id == "8982361" }
        // After a category is chosen, snapping is on.
        assertTrue(activity.model.isSnappingEnabled())
    }

    @Test
    fun aLineOffersItsActionsAndPointsAreEditedDraggedAndUndone() {
        val activity = open()
        // Near enough to tell the points of a line apart
        activity.mapView().getMapAsync { it.cameraPosition = CameraPosition.Builder(it.cameraPosition).zoom(12.0).build() }
        // These local a, b and c hide the class fields, and they lie closer together, which suits
        // zoom 12.
        val (a, b, c) = listOf(ApiLocation(50.66, 10.74), ApiLocation(50.66, 10.76), ApiLocation(50.655, 10.75))
        activity.tool("TOGGLE_ROUTING_ENGINE")
        activity.tapPoints(a, b, c)
        // A lambda, so that each call looks up the card dialog again, since a new one opens after
        // each touch.
        val card = { activity.planner.dialog("map_snippet_fragment")!!.requireView() }

        // A tap on the middle of the first line opens the card; "Insert point" gives the straight
        // segment a third coordinate.
        activity.touch(mid(a, b))
        card().text("Insert point").performClick()
        idleUntil { activity.segments()[0].main.joinedCoordinates().size == 3 }

        // A long press on the second line opens the segment options; item 1 turns that segment
        // into a routed one.
        activity.touch(mid(b, c), hold = 1000)
        (activity.planner.dialog("tour_planner_segment_options")!!.dialog as AlertDialog).listView.performItemClick(null, 1, 1)
        idleUntil { activity.segments()[1].meta.inputType == InputType.ROUTING }
        // Inserting on the routed line adds a point, which makes four.
        activity.touch(mid(b, c))
        card().text("Insert point").performClick()
        idleUntil { activity.points().size == 4 }

        // A tap on the point b opens the card with "Add waypoint"; the waypoint is named in the
        // bottom sheet.
        activity.touch(b)
        card().text("Add waypoint").performClick()
        idle()
        val sheet = activity.planner.dialog("waypoint_bottom_sheet")!!.requireView()
        sheet.all().filterIsInstance<EditText>().first().setText("Rest at the pass")
        sheet.text("Save").performClick()
        idleUntil { activity.model.tour().value!!.waypoints.orEmpty().map { it.title } == listOf("Rest at the pass") }

        val d = ApiLocation(50.665, 10.73)
        // Dragging from a to d moves the first point to d, and Undo puts it back at a.
        activity.touch(a, d)
        idleUntil { activity.points().first() == d }
        activity.tool("UNDO")
        assertEquals(a, activity.points().first())
    }

    @Test
    fun searchShowsPlacesTheListFillsAPointAndCoordinateEntryNeedsLoginAndPro() {
        val activity = open()
        // The single EditText of the search fragment.
        val search = activity.planner.childFragmentManager.findFragmentByTag("search_fragment")!!.requireView().all().filterIsInstance<EditText>().single()
        search.requestFocus()
        search.setText("ober")
        val suggestions = activity.planner.requireView().findViewById<View>(R.id.fragment_container_suggest)
        idleUntil { suggestions.all().any { it is TextView && it.text == "Oberhof" } }
        suggestions.text("Oberhof").performClick()
        assertEquals(listOf("Oberhof"), activity.model.snippets().map { it.title })
        // Choosing the suggestion makes it a snippet and centres the map command on its latitude.
        assertEquals(50.705, activity.model.mapCommands().value!!.center()!!.latitude, 1e-9)

        // Switches to the list, whose "Add a point" opens the suggestion picker.
        activity.planner.requireView().findViewById<View>(R.id.fab_map_list_switch).performClick()
        activity.planner.requireView().text("Add a point").performClick()
        idle()
        val picker = activity.planner.childFragmentManager.findFragmentByTag("suggest_picker_fragment")!!.requireView()
        picker.all().filterIsInstance<EditText>().single().setText("kickel")
        idleUntil { picker.all().any { it is TextView && it.text == "Kickelhahn lookout tower" } }
        picker.text("Kickelhahn lookout tower").performClick()
        idleUntil { activity.points().size == 1 }
        // A point picked from the suggestions is tied to the ooi with that id.
        assertEquals("40211904", activity.segments()[0].meta.ooi!!.id)

        // Focuses the search field, taps "Enter coordinates", and waits until the given condition
        // holds.
        val enter = { shown: () -> Boolean -> search.requestFocus(); suggestions.text("Enter coordinates").performClick(); idleUntil(shown) }
        // The login dialog is a child of the suggest fragment and is tagged with the LoginDialog
        // class name.
        val login = { activity.planner.childFragmentManager.findFragmentByTag("suggest_fragment")!!.dialog(LoginDialog::class.java.name) }
        // Logged out, entering coordinates shows the login. Logged in without a membership, it
        // shows the upgrade dialog. With membership level 1, it opens the coordinate screen.
        enter { login() != null }
        assertNotNull(login())
        logIn()
        val upgrade = { activity.planner.childFragmentManager.fragments.any { it is UpgradeDialog } }
        enter(upgrade)
        assertTrue(upgrade())
        server.giveMembership("""{"level": 1}""")
        enter { activity.current() is EnterCoordinatesFragment }
        val coordinates = activity.current() as EnterCoordinatesFragment
        // The coordinates are entered as "latitude, longitude".
        coordinates.requireView().all().filterIsInstance<EditText>().single().setText("50.66, 10.77")
        coordinates.requireView().text("OK").performClick()
        // Confirming returns to the planner with a snippet at the entered position.
        idleUntil { activity.current() is TourPlannerFragment && activity.model.snippets().last().point == ApiLocation(50.66, 10.77) }
        assertEquals(ApiLocation(50.66, 10.77), activity.model.snippets().last().point)
    }

    @Test
    fun savingAsksForALoginThenStoresTheTourOnTheServerAndOpensItsEditor() {
        val activity = open()
        activity.tapPoints(a, b)
        val save = activity.planner.requireView().findViewById<View>(R.id.button_save)
        // Saving while logged out shows the login barrier, and its positive button opens the login
        // dialog.
        save.performClick()
        idleUntil { activity.planner.dialog("tour_planner_login_barrier") != null }
        activity.planner.dialog("tour_planner_login_barrier")!!.press(DialogInterface.BUTTON_POSITIVE)
        idle()
        assertNotNull(activity.planner.dialog("login_dialog"))

        logIn()
        // The id is read before saving: the PUT uses it, and the editor receives it as "ooi_id".
        val id = activity.model.tour().value!!.id
        save.performClick()
        idleUntil { activity.current() is TourEditFragment }
        assertTrue(server.receivedRequests().contains("PUT oois/$id"))
        assertEquals(id, activity.current()!!.requireArguments().getString("ooi_id"))
        // After the save, the plan has no unsaved changes.
        assertTrue(!activity.model.hasChanges())
    }

    @Test
    fun leavingWithChangesAsksToSaveDiscardOrStay() {
        val activity = open()
        activity.tapPoints(a)
        // The planner is a section: back goes to the first section, and back from there returns with the question
        val exitDialog = {
            activity.onBackPressed()
            if (activity.current() !is TourPlannerFragment) activity.onBackPressed()
            idle()
            activity.planner.dialog("exit_dialog")!!
        }
        // Neutral stays in the planner. Negative discards the plan and leaves for the discover
        // page. Positive saves, which shows the login barrier here because no one is logged in,
        // and the point stays.
        exitDialog().press(DialogInterface.BUTTON_NEUTRAL)
        idle()
        assertTrue(activity.current() is TourPlannerFragment && activity.planner.dialog("exit_dialog") == null)
        exitDialog().press(DialogInterface.BUTTON_NEGATIVE)
        idle()
        assertEquals(R.id.discover_page, activity.bottomNavigationView.selectedItemId)
        exitDialog().press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { activity.planner.dialog("tour_planner_login_barrier") != null }
        assertEquals(listOf(a), activity.points())
    }

    @Test
    fun gpxFromTheMenuOrFromAnotherAppBecomesThePlanAndOtherFilesAreRefused() {
        val files = RuntimeEnvironment.getApplication().cacheDir
        // Three track points with elevations 480, 620 and 861 give an ascent of 140 + 241 = 381.
        val gpx = File(files, "goethe.gpx").apply {
            writeText("<gpx><trk><trkseg><trkpt lat=\"50.684\" lon=\"10.9139\"><ele>480</ele></trkpt><trkpt lat=\"50.6745\" lon=\"10.905\"><ele>620</ele></trkpt>" +
                "<trkpt lat=\"50.6617\" lon=\"10.8972\"><ele>861</ele></trkpt></trkseg></trk></gpx>")
        }
        val activity = open()
        activity.menu(R.id.button_import_gpx_track)
        val picked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(gpx)))
        // The import yields two points, and the first segment, marked GPX, carries all three track
        // coordinates.
        idleUntil { activity.points().size == 2 }
        assertEquals(listOf(InputType.GPX, 3), activity.segments()[0].let { listOf(it.meta.inputType, it.main.joinedCoordinates().size) })
        assertEquals(381, activity.model.tour().value!!.metrics!!.elevation!!.ascent)

        // A file of another type, opened from another app, shows the FileImportDialog. After it is
        // confirmed, a toast refuses the file and the planner stays current.
        val other = launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(files, "notes.txt").apply { writeText("no track") }))).get()
        (other.supportFragmentManager.findFragmentByTag(FileImportDialog::class.java.name) as DialogFragment).press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { ShadowToast.getTextOfLatestToast() == "This file is no GPX track." }
        assertTrue(other.current() is TourPlannerFragment)
    }
}
