/*
 * Lists the tour's points, numbered from 1, with a last row for adding one. The whole list is
 * redrawn whenever the tour, the map selection or the selection flag changes. The tour comes from
 * a TourPlannerViewModel owned by the activity or by the parent, as an argument chooses, and the
 * selection comes from the activity's TourPlannerMapViewModel. Row clicks and the panel's close
 * button go to the parent as Listener; GPX imports go into the same tour model.
 */
package tourplanner

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import app.crop.TourPlannerMapViewModel
import app.fragments.TourPathEditor
import app.geo.TourPlannerViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R
import ui.ViewUtils
import utils.DimensionUtils

/**
 * The points of the planned tour as a list, and an empty row for a new one; rows and closing go to
 * the parent as [Listener]. It imports GPX files: one picked, or the one the planner was handed as
 * its "file_uri" argument.
 */
class TourPlannerSegmentsFragment : BaseFragment() {

    interface Listener {
        fun onSegmentClicked(fragment: TourPlannerSegmentsFragment, index: Int, snippet: OoiSnippet?)
        fun onCloseList(fragment: TourPlannerSegmentsFragment)
    }

    private lateinit var viewModel: TourPlannerViewModel
    private var list: LinearLayout? = null
    private var selectionShown = false
    /**
     * Registered as a field so it exists before the fragment is created, as the activity result
     * API requires; a cancelled pick gives a null Uri and imports nothing.
     */
    private val gpxPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> uri?.let { viewModel.importGpx(it) } }
    /**
     * Looked up on each use in the activity's store, so it returns the same model the map uses.
     */
    private val mapViewModel get() = ViewModelProvider(requireActivity()).get(TourPlannerMapViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the shared flag the model belongs to the activity, otherwise to the parent, which
        // must exist or requireParentFragment() throws.
        val owner = if (requireArguments().getBoolean(ARG_SHARED)) requireActivity() else requireParentFragment()
        viewModel = ViewModelProvider(owner).get(TourPlannerViewModel::class.java)
        requireParentFragment().arguments?.run {
            getParcelable<Uri>(TourPathEditor.EXTRA_FILE_URI)?.let { viewModel.importGpx(it) }
            // The key is removed after the import so that a recreated fragment does not import the
            // same file again.
            remove(TourPathEditor.EXTRA_FILE_URI)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ViewUtils.createPanel(inflater.context, getString(R.string.list)) { (parentFragment as? Listener)?.onCloseList(this) }.apply {
            addView(ScrollView(context).apply { addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { list = it }) })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each observer calls render() at once with the current value and again on each change,
        // but only while the view lives.
        viewModel.tour().observe(viewLifecycleOwner) { render() }
        mapViewModel.selection().observe(viewLifecycleOwner) { render() }
    }

    override fun onDestroyView() {
        // Cleared so that render() returns early while there is no view.
        list = null
        super.onDestroyView()
    }

    /** Marks the point selected on the map. */
    fun showSelection(show: Boolean) {
        selectionShown = show
        render()
    }

    fun importGpxTrack() = gpxPicker.launch("*/*")

    private fun render() {
        val rows = list ?: return
        rows.removeAllViews()
        val padding = DimensionUtils.dpToPx(rows.context, 16f)
        // Only snippets that carry SegmentSnippetData count as points; others are skipped, so the
        // numbers follow this filtered order.
        val points = viewModel.snippets().filter { (it as? OtherSnippet)?.data is SegmentSnippetData }
        (points + null).forEachIndexed { index, snippet ->
            rows.addView(TextView(rows.context).apply {
                // The appended null is the add row; its index equals the number of points (for
                // example 3 with three points), and that index is what onSegmentClicked receives.
                text = if (snippet == null) getString(R.string.tourplanner_add_point) else "${index + 1}. ${snippet.title.orEmpty()}"
                setPadding(padding, padding / 2, padding, padding / 2)
                // A row is highlighted only while showSelection(true) holds and its snippet id
                // equals the id of the map's selection.
                if (selectionShown && snippet != null && snippet.id == mapViewModel.selection().value?.id) setBackgroundResource(R.color.framework__selected_row)
                setOnClickListener { (parentFragment as? Listener)?.onSegmentClicked(this@TourPlannerSegmentsFragment, index, snippet) }
            })
        }
    }

    companion object {
        private const val ARG_SHARED = "use_shared_view_model_owner"

        @JvmStatic
        fun newInstance(ooiId: String?, useSharedViewModelOwner: Boolean): TourPlannerSegmentsFragment = TourPlannerSegmentsFragment().apply {
            arguments = Bundle().apply {
                putString("ooi_id", ooiId)
                putBoolean(ARG_SHARED, useSharedViewModelOwner)
            }
        }
    }
}
