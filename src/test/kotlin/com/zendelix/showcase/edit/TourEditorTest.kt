/*
 * Tests for TourEditFragment as the app opens it through openFragment, and for its sub-modules
 * (description, expositions, details with pickers and date and time dialogs, and images from the
 * server, the camera and the gallery). They also cover its reset, save and delete actions. Every
 * test reads the edited tour from the editor's edit view model through edited() and drives the UI
 * through tap(), which clicks the visible text or its enclosing SelectionButton and then idles.
 * Saving is checked on the test server, both through its recorded request lines and by reading the
 * stored tour back as JSON through stored().
 */
package com.zendelix.showcase.edit

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.PointF
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import app.content.TourEditFragment
import app.content.TourPlannerFragment
import app.edit.DescriptionEditFragment
import app.edit.DescriptionField
import app.edit.ExpositionEditFragment
import app.edit.ImagePickerFragment
import app.edit.TourDetailsEditFragment
import app.geo.TourPlannerViewModel
import app.images.ImageSourceDialog
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OABase
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.framework.PickerFragment
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.EditExpositionView
import com.zendelix.showcase.framework.views.SeasonsView
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Calendar

/** The tour editor and its sub-modules, opened as the app opens it, with the API stand-in. */
class TourEditorTest : AppTestBase() {

    /**
     * The title and category are shown together as "Kickelhahn loop\nCross-country skiing", and
     * the short text as "Groomed loop"; the asserts depend on these values.
     */
    private val skiTour = Tour(id = "70900001", title = "Kickelhahn loop", category = Category("8982370", "Cross-country skiing"),
        texts = Texts(short = "Groomed loop"))
    /**
     * Replaced by every launch, so activity and editor always refer to the most recently launched
     * activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The cast throws if another fragment is current, so callers use it only while the editor is
     * on screen.
     */
    private val editor get() = activity.current() as TourEditFragment
    /**
     * The current value of the edit view model's data; the !! fails the test if nothing has been
     * loaded.
     */
    private fun edited() = editor.getEditViewModel().getData().value!!

    /** Opens the editor as a converted track does: over the current screen. */
    private fun openEditor(tour: Tour = skiTour, loggedIn: Boolean = true) {
        // FileProvider keeps the folders of the first application it saw
        ReflectionHelpers.setStaticField(FileProvider::class.java, "sCache", HashMap<String, Any>())
        // Logging in before the launch means the activity starts with credentials, which the image
        // picker needs further on.
        if (loggedIn) {
            logIn()
        }
        controller = launch()
        activity.openFragment(TourEditFragment.newInstance(tour, TourEditFragment.Origin.IMPORT), null)
        idle()
    }

    /**
     * Only TextViews that are actually shown count, so hidden blocks and screens behind the editor
     * are left out.
     */
    private fun View.texts() = all().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    /**
     * When the text is not found, the error lists every visible text, which helps when a label
     * changes.
     */
    private fun View.text(text: String): View = all().firstOrNull { it is TextView && it.text.toString() == text && it.isShown }
        ?: throw AssertionError("no \"$text\" among ${texts()}")
    /** Taps the row (or button) that shows the text. */
    private fun tap(text: String, root: View = editor.requireView()) {
        // The label is often a child of a SelectionButton that owns the click. The code walks up
        // through the parents and clicks the first SelectionButton, or the label itself if there
        // is none.
        val view = root.text(text)
        (generateSequence(view) { it.parent as? View }.firstOrNull { it is SelectionButton } ?: view).performClick()
        idle()
    }
    /**
     * last() picks the newest instance of the type, for example the one built again after
     * recreation.
     */
    private inline fun <reified F : Fragment> sub(): F = editor.childFragmentManager.fragments.filterIsInstance<F>().last()
    /**
     * Reads the tour back from the server as JSON and returns the first element of "items". path()
     * gives a missing node rather than null, so a wrong key only fails the assert.
     */
    private fun stored(id: String): JsonNode = ObjectMapper().readTree(URL(server.baseUrl() + "oois/" + id)).path("items").path(0)

    @Test
    fun theTenTextsReachTheTourAndSaveSendsItToTheServerWhoseDetailsShowIt() {
        openEditor()
        assertTrue(editor.requireView().texts().containsAll(listOf("Kickelhahn loop\nCross-country skiing", "Groomed loop")))

        tap("Description")
        val fields = sub<DescriptionEditFragment>().requireView().all().filterIsInstance<EditText>()
        // The first field holds the short text.
        assertEquals("Groomed loop", fields[0].text.toString())
        // A text that is present but empty still yields a map entry, so an empty long text is kept
        // as LONG to "".
        assertEquals(mapOf(DescriptionField.LONG to ""), DescriptionEditFragment.toTextMap(Texts(long = "")))
        // The ten fields receive "Text 0" to "Text 9" in view order. The assert below compares
        // them with the Texts constructor order, and the saved JSON shows the last field is
        // additionalInformation.
        fields.forEachIndexed { index, field -> field.setText("Text $index") }
        // Back from the editor closes the open sub-module; the texts are already in the edit view
        // model.
        editor.onBackPressed()
        idle()
        assertEquals(Texts("Text 0", "Text 1", "Text 2", "Text 3", "Text 4", "Text 5", "Text 6", "Text 7", "Text 8", "Text 9"), edited().texts)
        assertTrue(editor.requireView().texts().contains("Text 0"))

        tap("Save")
        // Save sends a PUT for the tour's id; the test waits until the server has recorded it.
        idleUntil { server.receivedRequests().contains("PUT oois/70900001") }
        assertEquals("Text 9", stored("70900001").path("texts").path("additionalInformation").asText())

        // A deep link to the tour opens its details screen. "Text 1" appearing there shows that
        // the details come from the saved server copy.
        controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://tour/70900001")))
        idleUntil { activity.current()?.view?.texts()?.contains("Text 1") == true }
    }

    @Test
    fun chosenExpositionsReachTheTourAndSurviveRecreationWithTheCategorysBlocks() {
        openEditor()
        tap("Expositions")
        // The sub-module is added asynchronously, so the test waits before calling sub().
        idleUntil { editor.childFragmentManager.fragments.any { it is ExpositionEditFragment } }
        val module = sub<ExpositionEditFragment>().requireView()
        // For this category the exposition block is shown and the belay block is hidden.
        assertTrue(module.findViewById<View>(R.id.edit_details_exposition_block).isShown)
        assertFalse(module.findViewById<View>(R.id.edit_details_belay_block).isShown)
        module.text("N").performClick()
        module.text("SE").performClick()
        assertEquals(setOf(Exposition.NORTH, Exposition.SOUTH_EAST), edited().exposition)

        controller.recreate()
        idle()
        val aspects = sub<ExpositionEditFragment>().requireView().findViewById<EditExpositionView>(R.id.edit_details_exposition)
        // The eight aspect views are children 0 to 7. After recreation, the selected children 0
        // and 3 are the N and SE tapped before, so the view has restored its state from the tour.
        assertEquals(listOf(0, 3), (0 until 8).filter { aspects.getChildAt(it).isSelected })
        assertEquals(setOf(Exposition.NORTH, Exposition.SOUTH_EAST), edited().exposition)
        editor.onBackPressed()
        idle()
        // The row's summary joins the chosen expositions with ", ".
        assertTrue(editor.requireView().texts().contains("N, SE"))
    }

    @Test
    fun ratingsSeasonAttributesAndWithDmsTheWinterInfoReachTheTour() {
        openEditor()
        tap("Details")
        idleUntil { editor.childFragmentManager.fragments.any { it is TourDetailsEditFragment } }
        var module = sub<TourDetailsEditFragment>().requireView()
        assertFalse(module.findViewById<View>(R.id.layout_winter_info).isShown)
        // Ratings are taken as the child index plus one: child 3 gives experience 4, and child 1
        // gives stamina 2.
        module.findViewById<ClassificationView>(R.id.edit_tour_experience).getChildAt(3).performClick()
        module.findViewById<ClassificationView>(R.id.edit_tour_stamina).getChildAt(1).performClick()
        // Tapping the first season child sets January (month 1) to YES, while February stays NO.
        module.findViewById<SeasonsView>(R.id.edit_tour_best_season).getChildAt(0).performClick()
        assertEquals(RatingInfo(experience = 4, stamina = 2), edited().ratingInfo)
        assertEquals(Season.State.YES, edited().season?.month(1))
        assertEquals(Season.State.NO, edited().season?.month(2))

        // The property list loads asynchronously, so "Trail" is waited for before it is tapped.
        idleUntil { module.texts().contains("Trail") }
        tap("Trail", module)
        val details = sub<TourDetailsEditFragment>()
        // The picker lives in the details fragment's own child manager; exactly one PickerFragment
        // is expected there.
        details.childFragmentManager.fragments.filterIsInstance<PickerFragment>().single().requireView().text("Floodlit").performClick()
        assertEquals(listOf(Tag("floodlit", "Floodlit")), edited().properties)
        // Back on the details fragment closes only its picker, so the module stays open and shows
        // the chosen tag.
        details.onBackPressed()
        idle()
        assertTrue(module.texts().contains("Floodlit"))
        editor.onBackPressed()
        idle()

        // The DMS edition loads the category's editor parts: winter info
        val base = activity.resources
        // Replaces the activity's resources with a subclass whose getBoolean reports true for
        // R.bool.dms__enabled. Any code that reads this flag from then on sees it switched on,
        // while all other booleans keep their values.
        ReflectionHelpers.setField(AppCompatActivity::class.java, activity, "mResources", object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getBoolean(id: Int) = id == R.bool.dms__enabled || super.getBoolean(id)
        })
        // Reopening the details makes the module read the flag again and add the winter-info
        // parts.
        tap("Details")
        module = sub<TourDetailsEditFragment>().requireView()
        idleUntil { module.texts().contains("Last grooming") }
        tap("Cross-country technique", module)
        sub<TourDetailsEditFragment>().childFragmentManager.fragments.filterIsInstance<PickerFragment>().single().requireView().text("Classic").performClick()
        assertEquals(WinterInfo(setOf(SkiingTechnique.CLASSIC), null), edited().winterInfo)

        tap("Last grooming", module)
        // "Last grooming" first shows a DatePickerDialog; after it is confirmed, a
        // TimePickerDialog is added, which is why the time picker is looked up with last().
        val date = sub<TourDetailsEditFragment>().childFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as DatePickerDialog
        date.updateDate(2024, Calendar.JANUARY, 20)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val time = sub<TourDetailsEditFragment>().childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as TimePickerDialog
        time.updateTime(8, 30)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The expected value is local 2024-01-20 08:30. clear() zeroes the seconds and
        // milliseconds, and toInstant().toString() gives the ISO-8601 UTC form, so the editor must
        // store that same instant string.
        val groomed = Calendar.getInstance().apply { clear(); set(2024, Calendar.JANUARY, 20, 8, 30) }.toInstant().toString()
        assertEquals(WinterInfo(setOf(SkiingTechnique.CLASSIC), groomed), edited().winterInfo)
    }

    /** A finger taps the map at the position, a moment after the last tap. */
    private fun tapMap(at: ApiLocation) {
        // Advances the main looper's clock by one second, so this tap is spaced apart from the
        // previous one.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        val map = activity.mapFragment.requireView().findViewById<MapView>(R.id.map_view)
        var point: PointF? = null
        // The map callback runs only when the looper idles; it converts the position into pixels
        // within the MapView.
        map.getMapAsync { point = it.projection.toScreenLocation(LatLng(at.latitude, at.longitude)) }
        idle()
        // The events go to the window's decor view, so the MapView's window offset is added to the
        // map-local point.
        val origin = IntArray(2).also { map.getLocationInWindow(it) }
        val down = SystemClock.uptimeMillis()
        // ACTION_DOWN and then ACTION_UP at the same point, with the same down time, form one tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point!!.x + origin[0], point!!.y + origin[1], 0))
        }
        idle()
    }

    @Test
    fun aPlanSavedInTheRoutePlannerOpensTheEditorWhoseDescriptionSeasonAndImageAreSavedToTheServer() {
        logIn()
        // This link opens the route planner; the plan is then read from the activity-scoped
        // TourPlannerViewModel.
        controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://tourplanner")))
        val plan = ViewModelProvider(activity).get(TourPlannerViewModel::class.java)
        listOf(ApiLocation(50.70, 10.70), ApiLocation(50.70, 10.78)).forEachIndexed { index, point ->
            tapMap(point)
            // Each tap adds one segment, so after tap number index the plan must hold index + 1
            // segments.
            idleUntil { plan.tour().value?.path?.segments?.size == index + 1 }
        }
        (activity.current() as TourPlannerFragment).requireView().findViewById<View>(R.id.button_save).performClick()
        idleUntil { activity.current() is TourEditFragment }
        val id = plan.tour().value!!.id
        assertEquals(id, edited().id)

        tap("Description")
        sub<DescriptionEditFragment>().requireView().all().filterIsInstance<EditText>().first().setText("Along the ridge")
        editor.onBackPressed()
        idle()
        tap("Details")
        idleUntil { editor.childFragmentManager.fragments.any { it is TourDetailsEditFragment } }
        sub<TourDetailsEditFragment>().requireView().findViewById<SeasonsView>(R.id.edit_tour_best_season).getChildAt(0).performClick()
        editor.onBackPressed()
        idle()
        choose("Your image 61003002")
        idleUntil { edited().images?.size == 1 }

        tap("Save")
        // Two PUTs are expected for the id: one from the planner's save and one from the editor's
        // save.
        idleUntil { server.receivedRequests().count { it == "PUT oois/$id" } == 2 }
        val tour = stored(id)
        assertEquals("Along the ridge", tour.path("texts").path("short").asText())
        // The first element of the stored "season" array is January, which was set to YES through
        // the details module.
        assertEquals("YES", tour.path("season").path(0).asText())
        assertEquals("61003002", tour.path("images").path(0).path("id").asText())
    }

    /**
     * Null whenever the image picker is closed, which the asserts below use to check that it has
     * closed.
     */
    private fun picker() = editor.childFragmentManager.findFragmentByTag("image_picker_dialog") as ImagePickerFragment?
    private fun sourceDialog() = picker()?.childFragmentManager?.findFragmentByTag("add_image_dialog") as ImageSourceDialog?
    private fun choose(source: String) {
        tap("Images")
        // The source dialog fills asynchronously; the test waits until it shows the wanted choice.
        idleUntil { sourceDialog()?.dialog?.window?.decorView?.texts()?.contains(source) == true }
        sourceDialog()!!.dialog!!.window!!.decorView.text(source).performClick()
        idle()
    }

    @Test
    fun ownCameraAndGalleryPicturesGoIntoTheGalleryAndCancelOrARefusalClosesThePicker() {
        openEditor()
        // Gives the device a camera before the camera source is chosen further down.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        choose("Your image 61003002")
        idleUntil { edited().images?.size == 1 }
        assertEquals("61003002", edited().images!!.single().id)
        // Choosing a server image closes the picker.
        assertNull(picker())

        choose("Take a photo")
        // Choosing the camera first asks for the CAMERA permission. The test grants it and passes
        // the result back to the activity.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        // After the permission is granted, the capture intent is started. It is answered with
        // RESULT_OK and no data, so the new image's uri must be the EXTRA_OUTPUT uri that the
        // editor put into the intent itself.
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString(), edited().images!![1].uri)

        choose("Choose from the gallery")
        val gallery = shadowOf(activity).nextStartedActivityForResult
        // Two files in the cache directory, whose contents equal their names. The clip carries
        // both uris, so a multi-selection is simulated.
        val pictures = listOf("a.jpg", "b.jpg").map { name -> File(activity.cacheDir, name).apply { writeText(name) } }
        val clip = ClipData.newRawUri("", Uri.fromFile(pictures[0])).apply { addItem(ClipData.Item(Uri.fromFile(pictures[1]))) }
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Back does not stop the copy
        val copy = picker()!!.childFragmentManager.run { executePendingTransactions(); findFragmentByTag("copy_file_dialog") as DialogFragment }
        copy.dialog!!.onBackPressed()
        idleUntil { edited().images?.size == 4 }
        // The first two images are the server image and the photo; the remaining two must be
        // copies in filesDir/images with the original contents.
        val copies = edited().images!!.drop(2).map { File(Uri.parse(it.uri).path!!) }
        assertEquals(listOf("a.jpg", "b.jpg"), copies.map { it.readText() })
        assertTrue(copies.all { it.parentFile == File(activity.filesDir, "images") })

        tap("Images")
        idleUntil { sourceDialog()?.dialog?.isShowing == true }
        // Cancelling the source dialog also closes the picker.
        sourceDialog()!!.dialog!!.cancel()
        idle()
        assertNull(picker())

        // Removing the stored credentials logs the user out. The picker then does not open, and
        // the image count stays at 4.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(OABase.PREFERENCE_CREDENTIALS).commit()
        tap("Images")
        idle()
        assertNull(picker())
        assertEquals(4, edited().images?.size)
    }

    private fun menu(index: Int) {
        (editor.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.getItem(index) as MenuItemImpl).invoke()
        idle()
    }
    private fun answerYes(tag: String) {
        ((editor.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun resetUndoesChangesLeavingWithChangesAsksToSaveAndDeleteRemovesTheTour() {
        openEditor()
        // The change goes through the edit view model directly, without any sub-module UI.
        editor.getEditViewModel().update { texts(Texts(short = "Changed")) }
        menu(0)
        answerYes("reset_changes_dialog")
        assertEquals("Groomed loop", edited().texts?.short)

        editor.getEditViewModel().update { texts(Texts(short = "Changed")) }
        // Back with unsaved changes shows the save question; confirming it saves the tour and
        // leaves the editor.
        activity.onBackPressed()
        idle()
        answerYes("save_changes_dialog")
        idleUntil { server.receivedRequests().contains("PUT oois/70900001") }
        assertEquals("Changed", stored("70900001").path("texts").path("short").asText())
        assertFalse(activity.current() is TourEditFragment)

        // Reopened with the unchanged skiTour for the delete case.
        activity.openFragment(TourEditFragment.newInstance(skiTour, TourEditFragment.Origin.IMPORT), null)
        idle()
        menu(1)
        answerYes("delete_dialog")
        idleUntil { server.receivedRequests().contains("DELETE oois/70900001") }
        assertFalse(activity.current() is TourEditFragment)
    }
}
