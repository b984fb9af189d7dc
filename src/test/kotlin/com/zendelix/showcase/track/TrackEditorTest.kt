/*
 * Checks the track editor that follows a recording: saving, sharing, text, publishing, cropping,
 * category, consents and the import of gallery photos. Each test starts with recordAndOpen, which
 * stores TrackTestData's track and waits until it has been uploaded and the user profile is loaded
 * before opening the editor. Edits are read back through edited() from the editor's view model,
 * with no save. The Gallery provider replaces the device's MediaStore, so the photo tests control
 * which photos fall inside the recording's time span.
 */
package com.zendelix.showcase.track

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.categories.CategoryPickerDialog
import app.content.ShareTrackFragment
import app.content.TourEditFragment
import app.content.TrackCropFragment
import app.content.TrackEditFragment
import app.content.TrackEditFragment.TrackOrigin
import app.extensions.observeOnce
import app.gallery.ImagePermissionDialog
import app.livedata.UserProfileLiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import com.zendelix.thueringerwald.R
import dialogs.MessageDialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import upgrade.UpgradeDialog

/** The screens after a recording: the track editor, its crop, its photos, sharing and the report. */
class TrackEditorTest : AppTestBase() {

    /**
     * Set by launch() in recordAndOpen or directly in a test; activity and editor read it on each
     * access.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val editor get() = activity.current() as TrackEditFragment
    /**
     * Reads the editor's current data, so unsaved changes made through the views are already
     * visible here.
     */
    private fun edited(): Track = editor.getEditViewModel().getData().value!!

    /** Saves the track to the user's tracks and the API stand-in, then opens the editor as a stopped recording does. */
    private fun recordAndOpen(track: Track = TrackTestData.recordedTrack(), origin: TrackOrigin = TrackOrigin.TRACK_RECORDER) {
        // logIn() comes before launch, so the activity starts with a logged-in user.
        val app = RuntimeEnvironment.getApplication()
        logIn()
        controller = launch()
        // The user's profile, which the editor reads its consents from
        UserProfileLiveData.instance(app).observeOnce { }
        // The save and sync are followed by a wait for the PUT of this track and for the profile
        // value; the editor is opened only after both.
        RepositoryManager.instance(app).tracks.save(track).execute()
        RepositoryManager.instance(app).requestSync(Repository.Type.TRACKS)
        idleUntil { server.receivedRequests().any { it.startsWith("PUT oois/${track.id}") } && UserProfileLiveData.instance(app).value != null }
        // The last argument is true only for a track coming from the recorder.
        activity.openFragment(TrackEditFragment.createInstanceWithTracking(track.id, origin, origin == TrackOrigin.TRACK_RECORDER), null)
        idleUntil { (activity.current() as? TrackEditFragment)?.getEditViewModel()?.getData()?.value != null }
    }

    /**
     * isShown skips hidden views that carry the same text.
     */
    private fun Fragment.view(text: String): View = requireView().all().first { it is TextView && it.text.toString() == text && it.isShown }
    /**
     * Returns the first child fragment of type T, or null when none is attached.
     */
    private inline fun <reified T : DialogFragment> Fragment.dialog(): T? =
        childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()
    /**
     * Idles after the click so that the dialog's result has been handled.
     */
    private fun DialogFragment.press(which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun savingARecordedTrackSharesItsLinkAndSendsNoReport() {
        recordAndOpen()
        editor.requireView().findViewById<View>(R.id.button_save).performClick()
        idle()
        // The review request closes the editor, then the share screen follows
        editor.dialog<app.review.AppReview>()!!.press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { activity.current() is ShareTrackFragment }
        val share = activity.current() as ShareTrackFragment
        share.view(activity.getString(R.string.share)).performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps the sent intent in EXTRA_INTENT, and its text must end with the track
        // path for id track-1.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/track/track-1"))
        // The report is for the developers' accounts on the production server only
        assertTrue(server.receivedMails().isEmpty())
    }

    @Test
    fun flightVideoOfAMemberWithoutProOffersTheUpgrade() {
        recordAndOpen()
        activity.openFragment(ShareTrackFragment.create(edited()), null)
        idleUntil { activity.current() is ShareTrackFragment }
        val share = activity.current() as ShareTrackFragment
        // The flight button gets its click listener only after loading, so the test waits before
        // tapping.
        idleUntil { share.requireView().findViewById<View>(R.id.button_create_3d_flight).hasOnClickListeners() }
        share.requireView().findViewById<View>(R.id.button_create_3d_flight).performClick()
        idle()
        // A member without pro gets the upgrade dialog instead of the flight.
        assertNotNull(share.dialog<UpgradeDialog>())
    }

    @Test
    fun editingTextPublishingAndConvertingToARoute() {
        recordAndOpen(origin = TrackOrigin.EDIT_TRACK)
        // The short-description container holds exactly one EditText; single() throws if there are
        // more.
        editor.requireView().findViewById<ViewGroup>(R.id.edit_track_short_description).all()
            .filterIsInstance<EditText>().single().setText("Along the ridge")
        assertEquals("Along the ridge", edited().texts?.short)
        // Publishing with a text asks nothing
        editor.requireView().findViewById<Switch>(R.id.switch_publish).isChecked = true
        idle()
        assertEquals(Meta.WorkflowState.PUBLISHED, edited().meta.workflow)
        val menu = editor.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        ((0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(R.string.convert_to_route) } as MenuItemImpl).invoke()
        idle()
        // Confirming the question converts the track and opens the tour editor.
        editor.dialog<MessageDialogs>()!!.press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { activity.current() is TourEditFragment }
        val tour = (activity.current() as TourEditFragment).getEditViewModel().getData().value!!
        assertEquals("Rennsteig walk", tour.title)
    }

    @Test
    fun publishingATrackWithoutTextAsksFirst() {
        recordAndOpen(origin = TrackOrigin.EDIT_TRACK)
        editor.requireView().findViewById<Switch>(R.id.switch_publish).isChecked = true
        idle()
        // Without a text, the workflow stays unset until the question is confirmed.
        assertNull(edited().meta.workflow)
        editor.dialog<MessageDialogs>()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Meta.WorkflowState.PUBLISHED, edited().meta.workflow)
    }

    @Test
    fun croppingKeepsTheMiddleAndUndoingRestoresTheWholeTrack() {
        recordAndOpen(origin = TrackOrigin.EDIT_TRACK)
        editor.requireView().findViewById<View>(R.id.button_crop_track).performClick()
        idle()
        val crop = editor.childFragmentManager.fragments.filterIsInstance<TrackCropFragment>().single()
        val sliders = crop.requireView().all().filterIsInstance<SeekBar>()
        // The "From" label marks the crop view as ready to take slider changes.
        idleUntil { crop.requireView().all().any { it is TextView && it.text.startsWith("From") } }
        // The slider positions 50 and 150 keep a middle piece, which leaves between 9 and 12 of
        // the original 21 coordinates.
        sliders[0].progress = 50
        sliders[1].progress = 150
        idle()
        crop.view(activity.getString(R.string.crop_save)).performClick()
        idle()
        val cropped = edited()
        assertTrue(cropped.path.asGeoJson().joinedCoordinates().size in 9..12)
        // The cropped track keeps its original path, so the crop can be undone.
        assertNotNull(cropped.path.original)
        val undo = editor.view(activity.getString(R.string.undo_crop))
        undo.performClick()
        idle()
        // The undo asks first; after confirming, all 21 coordinates return and the undo control is
        // hidden.
        editor.dialog<MessageDialogs>()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(21, edited().path.asGeoJson().joinedCoordinates().size)
        assertEquals(View.GONE, undo.visibility)
    }

    @Test
    fun photosAfterARecordingNeedTheStoragePermission() {
        recordAndOpen()
        // Without the storage permission, the editor asks for it before looking for photos.
        val dialog = editor.dialog<ImagePermissionDialog>()!!
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
    }

    @Test
    fun pickingAnotherCategoryReroutesAPlannedTrack() {
        // A manual track, which the editor reroutes when the category changes.
        recordAndOpen(TrackTestData.recordedTrack(inputType = "manual"), TrackOrigin.EDIT_TRACK)
        editor.requireView().findViewById<View>(R.id.selection_button_category).performClick()
        idle()
        val picker = editor.childFragmentManager.fragments.filterIsInstance<CategoryPickerDialog>().single()
        idleUntil { picker.requireView().all().any { it is CheckBox && it.text == "Cycling" } }
        picker.requireView().all().first { it is CheckBox && it.text == "Cycling" }.performClick()
        val track = edited()
        assertEquals("Cycling", track.category?.title)
        // The category change also sets the routing category name, lowercased.
        assertEquals("cycling", track.path.meta.routing?.categoryName)
        assertTrue(track.metrics!!.duration!!.minimal!! < 10.0)
    }

    @Test
    fun theAutoPublishConsentIsSavedToTheUser() {
        recordAndOpen()
        val switch = editor.requireView().findViewById<Switch>(R.id.switch_auto_publish)
        assertTrue(switch.isShown)
        switch.isChecked = true
        val profile = RepositoryManager.instance(activity).userProfile
        // Reads the first setting of the privacy consent in the stored profile; the !! calls throw
        // if any part is missing.
        val consent = { profile.load(UserProfileRepository.userProfileDefaultLocalId())!!.execute()!!.consentAttributes!!
            .single { it.name == "privacy" }.sections[0].options[0].settings[0].value }
        // The lambda itself is the wait condition, so the test waits until the consent stored in
        // the profile turns true.
        idleUntil(consent)
        assertTrue(consent())
    }

    /** The device's gallery: three photos, taken an hour before, 5 and 10 minutes after the start of the track. */
    class Gallery : ContentProvider() {
        /**
         * Maps photo id to the time taken in ms: for example, id 1 is START − 3,600,000, id 2 is
         * START + 300,000 and id 3 is START + 600,000.
         */
        private val taken = mapOf(1L to -60L, 2L to 5L, 3L to 10L).mapValues { TrackTestData.START + it.value * 60_000L }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply {
                // Treats the two selection arguments as inclusive lower and upper times in ms and
                // returns the ids taken in between; args!! throws when a query has no arguments.
                taken.filterValues { it >= args!![0].toLong() && it <= args[1].toLong() }.keys.forEach { addRow(arrayOf(it)) }
            }
        /**
         * Each open writes the URI's text into a new temp file and hands it out read-only, so the
         * "photo" content is that text.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(java.io.File.createTempFile("photo", ".jpg").apply { writeText(uri.toString()) }, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Inserts, deletes and updates change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun galleryGranted() {
        // Registered under MediaStore.AUTHORITY, so media queries reach Gallery.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @Test
    fun photosTakenDuringTheRecordingAreCopiedToTheTrack() {
        galleryGranted()
        recordAndOpen()
        val found = editor.dialog<MessageDialogs>()!!
        // Only photos 2 and 3 fall within the recording; photo 1 was taken an hour before.
        assertEquals(listOf(2, 3).map { "${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$it" }, found.getItems())
        found.press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { edited().images?.size == 2 }
        assertEquals(2, edited().images?.size)
    }

    @Test
    fun photosAfterARecordingOfALoggedOutUserAreCopiedToo() {
        // No login here; the track is stored directly, and the editor still offers the photos.
        galleryGranted()
        controller = launch()
        RepositoryManager.instance(activity).tracks.save(TrackTestData.recordedTrack()).execute()
        activity.openFragment(TrackEditFragment.createInstanceWithTracking("track-1", TrackOrigin.TRACK_RECORDER, true), null)
        idleUntil { (activity.current() as? TrackEditFragment)?.dialog<MessageDialogs>() != null }
        editor.dialog<MessageDialogs>()!!.press(DialogInterface.BUTTON_POSITIVE)
        idleUntil { edited().images?.size == 2 }
        assertEquals(2, edited().images?.size)
    }

    @Test
    fun tickingNeverStopsTheQuestionForPhotos() {
        galleryGranted()
        // Put off twice before, the question offers to stop asking
        RuntimeEnvironment.getApplication().getSharedPreferences("dialog_settings", 0).edit()
            .putInt("end_track_found_images_in_gallery_dialog  .shown", 2).commit()
        recordAndOpen()
        val found = editor.dialog<MessageDialogs>()!!
        // With the dialog shown twice before, it offers a checkbox; ticking it and declining means
        // reopening the editor asks no more.
        found.dialog!!.window!!.decorView.all().filterIsInstance<CheckBox>().single().isChecked = true
        found.press(DialogInterface.BUTTON_NEGATIVE)
        activity.openFragment(TrackEditFragment.createInstanceWithTracking("track-1", TrackOrigin.TRACK_RECORDER, true), null)
        idleUntil { editor.getEditViewModel().getData().value != null }
        idle()
        assertNull(editor.dialog<MessageDialogs>())
    }
}
