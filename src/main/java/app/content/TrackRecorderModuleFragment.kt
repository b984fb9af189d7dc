/*
 * Binds a RecordingViewModel scoped to the activity, so its recording state is shared beyond this
 * fragment's own lifetime. The buttons call the model's start, pause, resume and stop. Observers
 * turn its LiveData into button visibility, the figures, the map's segments, the waypoint rows,
 * the route distance and toasts. A plan in the arguments is handed to the model once through
 * followPlan. The waypoint sheet and the image picker report back into the model through the
 * listener methods.
 */
package app.content

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.edit.ImagePickerFragment
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R
import recording.RecordingManager.State
import symbols.TourPlannerSymbols
import tracking.TrackingController
import viewmodel.RecordingViewModel
import waypoint.WaypointBottomSheet

/**
 * The track recorder section: starts, pauses, resumes and stops the recording, shows its figures
 * and the track on the map, sets waypoints and adds photos; a plan from the route planner in its
 * arguments becomes the recording's template or navigation route.
 */
class TrackRecorderModuleFragment : BaseMapModuleFragment(), WaypointBottomSheet.Listener, ImagePickerFragment.Listener {

    /**
     * Set in onViewCreated, before any button, observer or callback reads it.
     */
    private lateinit var viewModel: RecordingViewModel

    override fun getModuleTitle(): CharSequence = getString(NavigationR.string.menu_track_recorder)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.fragment_track_recorder, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map shows above the panel
        view.background = null
        viewModel = ViewModelProvider(requireActivity()).get(RecordingViewModel::class.java)
        // Must come after the model is assigned, because followPlan calls it.
        followPlan()

        fun button(id: Int, action: () -> Unit) = view.findViewById<View>(id).setOnClickListener { action() }
        // Without the permission, the start waits for onRequestPermissionsResult, which starts the
        // recording only if the permission is granted.
        button(R.id.track_recorder_start) {
            // Recording needs the device's location: without the permission it is asked for first
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) viewModel.start()
            else @Suppress("DEPRECATION") requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }
        button(R.id.track_recorder_pause) { viewModel.pause() }
        button(R.id.track_recorder_resume) { viewModel.resume() }
        button(R.id.track_recorder_stop) { viewModel.stop() }
        // Nothing opens when the model returns no segment, and the new waypoint is not offered for
        // deletion.
        button(R.id.track_recorder_waypoint) { viewModel.openWaypointSegment()?.let { editWaypoint(it, false) } }
        button(R.id.track_recorder_photo) {
            // The picker has no view of its own: it shows its dialogs and reports what was picked.
            childFragmentManager.beginTransaction().add(ImagePickerFragment.newInstance().apply { showsDialog = false }, "image_picker_dialog").commit()
        }

        // Start shows only when neither started nor paused. Pause and resume each show in one
        // state only, so at most one of them is visible.
        viewModel.recorderState().observe(viewLifecycleOwner) { state ->
            val recording = state == State.STARTED || state == State.PAUSED
            view.findViewById<View>(R.id.track_recorder_start).visibility = if (recording) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.track_recorder_pause).visibility = if (state == State.STARTED) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.track_recorder_resume).visibility = if (state == State.PAUSED) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.track_recorder_stop).visibility = if (recording) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.track_recorder_extras).visibility = if (recording) View.VISIBLE else View.GONE
        }
        viewModel.figures().observe(viewLifecycleOwner) { data ->
            fun text(id: Int, res: Int, value: Any) = view.findViewById<TextView>(id).setText(getString(res, value))
            // Milliseconds are cut to whole seconds for the time format; for example, 3723000
            // becomes 1:02:03.
            text(R.id.track_recorder_time, R.string.recorder__time, DateUtils.formatElapsedTime((data?.recordedMilliseconds ?: 0) / 1000))
            // Distance is divided by 1000 and average speed is multiplied by 3.6, so 2.5 becomes
            // 9.0. Missing figures show as zero.
            text(R.id.track_recorder_distance, R.string.recorder__distance, (data?.totalDistance ?: 0.0) / 1000)
            text(R.id.track_recorder_speed, R.string.recorder__speed, (data?.averageSpeed ?: 0.0) * 3.6)
            text(R.id.track_recorder_ascent, R.string.recorder__ascent, data?.totalAscent ?: 0.0)
        }
        viewModel.recording().observe(viewLifecycleOwner) { state -> bindRecording(view, state) }
        // The route row hides when there is no course; otherwise it shows the distance to the end
        // divided by 1000.
        viewModel.course().observe(viewLifecycleOwner) { course ->
            view.findViewById<TextView>(R.id.track_recorder_route).apply {
                visibility = if (course == null) View.GONE else View.VISIBLE
                text = course?.let { getString(R.string.recorder__route, it.distanceToEnd / 1000) }
            }
        }
        viewModel.destinationReached().observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), R.string.recorder__destination_reached, Toast.LENGTH_LONG).show()
        }
        // Only the ERROR load state shows a message; every other state is ignored.
        viewModel.templateState().observe(viewLifecycleOwner) { state ->
            if (state == RecordingViewModel.LoadState.ERROR) Toast.makeText(requireContext(), NavigationR.string.no_server_connect, Toast.LENGTH_LONG).show()
        }
        // Requests without an id are dropped; otherwise the recorded track opens in the track
        // editor.
        viewModel.editRequests().observe(viewLifecycleOwner) { request ->
            val id = request.id ?: return@observe
            navigator().open(TrackEditFragment.createInstanceWithTracking(id, TrackEditFragment.TrackOrigin.TRACK_RECORDER, true), null)
        }
    }

    /** The plan handed over by the route planner, directly or as the intent delivered to the section; taken once. */
    private fun followPlan() {
        val args = arguments ?: return
        val plan = args.getBundle("intent_data") ?: args
        // The plan is skipped when it has no tour id or is already marked as taken.
        val tourId = plan.getString("template_tour_id")?.takeUnless { plan.getBoolean("template_taken") } ?: return
        // The mark is written into the arguments' bundle itself, so a later onViewCreated with the
        // same arguments does not start the plan again.
        plan.putBoolean("template_taken", true)
        // A missing mode defaults to TEMPLATE; a name that is not a TemplateMode makes valueOf
        // throw.
        val mode = TrackingController.TemplateMode.valueOf(plan.getString("template_mode") ?: TrackingController.TemplateMode.TEMPLATE.name)
        viewModel.follow(mode, tourId, plan.getBoolean("discard_background_track"))
    }

    /** The track and the template on the map, and a row for each waypoint. */
    private fun bindRecording(view: View, state: TrackingController.RecordingState?) {
        // A missing state or track gives an empty list, which also clears the waypoint rows.
        val segments = state?.track?.path?.segments.orEmpty()
        // Each recorded segment gets its own symbols, and the template, if there is one, is added
        // as one extra segment with the original-path symbols.
        getMapViewModel().setSegments(
            segments.associateWith { TourPlannerSymbols.forSegment(requireContext(), it) } +
                listOfNotNull(state?.template?.let { Segment.builder().from(it).build() to TourPlannerSymbols.forOriginalPath(it) }),
        )
        val rows = view.findViewById<LinearLayout>(R.id.track_recorder_waypoints)
        // Rows are rebuilt from scratch on every emission, so removed waypoints disappear.
        rows.removeAllViews()
        // Only segments with a waypoint icon become rows, and tapping one opens it for editing
        // with deletion allowed.
        segments.filter { it.meta.waypointIcon != null }.forEach { segment ->
            rows.addView(TextView(requireContext()).apply {
                text = segment.meta.title
                setPadding(0, 8, 0, 8)
                setOnClickListener { editWaypoint(segment, true) }
            })
        }
    }

    /**
     * A segment without an icon opens with the FLAG icon preselected.
     */
    private fun editWaypoint(segment: Segment, deletable: Boolean) = showDialog(
        WaypointBottomSheet.newInstance(WaypointBottomSheet.Source.TRACK_RECORDER, segment.id, segment.meta.title,
            segment.meta.waypointDescription, segment.meta.waypointIcon ?: WaypointIcon.Name.FLAG, deletable),
        "waypoint_bottom_sheet",
    )

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Starts only for this request code and only when every requested permission was granted;
        // an empty result, as when the request is interrupted, does nothing.
        if (requestCode == REQUEST_LOCATION && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) viewModel.start()
    }

    override fun onWaypointSaved(fragment: WaypointBottomSheet, segmentId: String?, title: String, icon: WaypointIcon, description: String?) {
        // A sheet without a segment id saves nothing.
        segmentId?.let { viewModel.saveWaypoint(it, title, icon, description) }
    }

    override fun onWaypointDeleted(fragment: WaypointBottomSheet, segmentId: String) {
        viewModel.removeWaypoint(segmentId)
    }

    override fun onImagesPicked(fragment: ImagePickerFragment, images: List<Image>) = viewModel.addImages(images)

    /** A picked or taken picture goes into the track. */
    override fun onUriPicked(fragment: ImagePickerFragment, uri: Uri, locationWhenTaken: Location?): Boolean {
        viewModel.addImage(uri)
        return true
    }

    companion object {
        private const val REQUEST_LOCATION = 15

        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") context: Context): TrackRecorderModuleFragment = TrackRecorderModuleFragment()
    }
}
