/*
 * Holds a TrackCropViewModel loaded from the arguments. Two SeekBars with one step per track
 * sample pass their positions, as fractions, to the model's crop marker on every change. The
 * preview text is redrawn whenever the track or the crop preview emits. Save asks the model to
 * save; on its CLOSE_SAVED event, the cropped path, point, bounding box and metrics are copied
 * into the parent TrackEditFragment's model before closing. Discard closes at once.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.crop.BaseViewModel
import app.crop.Navigator.NavigationEvent
import app.crop.TrackCropViewModel
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.thueringerwald.R

/**
 * The crop of a track, over its editor: two sliders choose the start and end as fractions of its
 * length, the text shows the part kept with its figures. Saving hands the cropped track, with its
 * original path for undoing, to the editor; discarding leaves the editor's track as it is.
 */
class TrackCropFragment : Fragment() {

    private lateinit var viewModel: TrackCropViewModel
    private var start: SeekBar? = null
    private var end: SeekBar? = null
    private var preview: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model must load here, before onCreateView, which reads its sampleCount to size the
        // sliders.
        viewModel = ViewModelProvider(this).get(TrackCropViewModel::class.java)
        viewModel.load(requireArguments().getString(BaseEditOoiFragment.ARG_OOI_ID), arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Slider positions run from 0 to sampleCount − 1, one per sample; for example, 101 samples
        // give 0 to 100.
        val steps = viewModel.sampleCount - 1
        fun slider(label: Int, progress: Int, column: LinearLayout) = SeekBar(context).apply {
            max = steps
            this.progress = progress
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) = crop()
                override fun onStartTrackingTouch(bar: SeekBar) = Unit
                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
            column.addView(TextView(context).apply { setText(label) })
            column.addView(this)
        }
        fun button(text: Int, column: LinearLayout, onClick: () -> Unit) =
            column.addView(Button(context).apply { setText(text); setOnClickListener { onClick() } })
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.framework__surface)
            // Being clickable makes this panel consume touches, so they do not reach the views
            // beneath it.
            isClickable = true
            setPadding(48, 48, 48, 48)
            start = slider(R.string.crop_start, 0, this)
            // The end slider starts at its maximum, so the whole track is selected until a slider
            // moves.
            end = slider(R.string.crop_end, steps, this)
            preview = TextView(context).also { addView(it) }
            button(R.string.crop_save, this) { viewModel.saveCrop() }
            button(R.string.crop_discard, this) {
                viewModel.discardCrop()
                close()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.getData().observe(viewLifecycleOwner) { showPreview(it) }
        // A new crop preview is redrawn with the latest track the model holds.
        viewModel.cropPreviewLiveData.observe(viewLifecycleOwner) { showPreview(viewModel.getData().value) }
        viewModel.navigationEvents().observe(viewLifecycleOwner) { event ->
            if (event == NavigationEvent.CLOSE_SAVED) {
                viewModel.trackLiveData().value?.let { cropped ->
                    (parentFragment as? TrackEditFragment)?.getEditViewModel()?.update {
                        path(cropped.path)
                        point(cropped.point)
                        bbox(cropped.bbox)
                        metrics(cropped.metrics)
                    }
                }
                close()
            }
        }
    }

    private fun crop() {
        // A Double divisor keeps the fractions from being truncated: with 101 samples, positions
        // 25 and 75 give 0.25 and 0.75.
        val steps = viewModel.sampleCount - 1.0
        viewModel.addCropMarker((start?.progress ?: 0) / steps, (end?.progress ?: 0) / steps)
    }

    /** The points where the kept part starts and ends, its length and its duration. */
    private fun showPreview(track: Track?) {
        // Nothing is shown until the model has crop locations.
        val locations = viewModel.cropPreviewLiveData.value?.cropLocations ?: return
        // Each coordinate gets five decimals, and a missing point shows as a dash.
        fun text(location: ApiLocation?) = location?.let { "%.5f, %.5f".format(it.latitude, it.longitude) } ?: "–"
        // Length is divided by 1000, so 12345 becomes 12.345. The minimal duration is truncated,
        // so 42.9 becomes 42, and missing figures become zero.
        preview?.text = getString(
            R.string.crop_preview,
            text(locations.getOrNull(start?.progress ?: 0)?.point),
            text(locations.getOrNull((end?.progress ?: 1) - 1)?.point),
            (track?.metrics?.length ?: 0) / 1000.0,
            (track?.metrics?.duration?.minimal ?: 0.0).toInt()
        )
    }

    private fun close() {
        // Popping after the state is saved would throw, so closing is skipped then, and also when
        // the fragment is no longer added.
        if (isAdded && !parentFragmentManager.isStateSaved) parentFragmentManager.popBackStack()
    }

    companion object {
        /** The crop of the track as the editor has it now. */
        @JvmStatic
        fun newInstance(track: Track): TrackCropFragment = TrackCropFragment().apply {
            // The id and the track become the arguments that the model loads in onCreate.
            arguments = Bundle().apply {
                putString(BaseEditOoiFragment.ARG_OOI_ID, track.id)
                BundleUtils.put(this, BaseViewModel.ARG_TRACK, track)
            }
        }
    }
}
