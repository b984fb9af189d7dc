/*
 * Loads one content object by the id in its arguments and builds its detail screen in code. The
 * view model is created in onCreate from that id. onViewCreated sets the loading view to busy and
 * observes the view model. A null object shows the not-found message, whose reload button calls
 * load again. A loaded object sets the toolbar title and rebuilds the content column from scratch.
 * Which sections appear depends on the object: metrics for tours and tracks, opening hours for
 * POIs, contact when present, an audio player when it has audio images, one entry per document,
 * and a weather entry when it has a point.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.dradezo.hasDradeZoImages
import app.extensions.contact
import app.extensions.formatAddress
import app.fennolio.DradeZoController
import app.fragments.OpenDocumentFragment
import app.livedata.OoiDetailsViewModel
import app.ui.CollapsibleSection
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * The details of one content object (tour, POI, hut, ...), loaded by its id: title, category,
 * teaser, the description, the audio player of its audio guide, figures, contact and opening hours, documents and
 * the weather entry.
 */
class OoiDetailsFragment : ModuleFragment() {

    /**
     * Created directly rather than through a ViewModelProvider, so each fragment instance gets its
     * own and it is not kept across recreation.
     */
    private lateinit var viewModel: OoiDetailsViewModel
    /**
     * Both views are set in onCreateContentView and read by the observer and bind.
     */
    private var loadingState: LoadingStateView? = null
    private var content: LinearLayout? = null

    /**
     * A title argument wins over the default. newInstance fills it from the snippet when no title
     * is passed.
     */
    override fun getModuleTitle(): CharSequence? = requireArguments().getString(ARG_TITLE) ?: getString(R.string.ooi_details__title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id argument is required, and the !! throws without it. So the fragment must be made
        // through newInstance.
        viewModel = OoiDetailsViewModel(requireActivity().application, requireArguments().getString(ARG_ID)!!)
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val context = container.context
        val loadingState = LoadingStateView(context).also { loadingState = it }
        loadingState.setMessage(getString(R.string.ooi_details__not_found))
        // Reload first sets the view to busy. The observer then sets idle or the error state again
        // when a result arrives.
        loadingState.setOnReloadClickListener {
            loadingState.state = LoadingStateView.State.BUSY
            viewModel.load()
        }
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { content = it }
        // The loading view and the content share one scrolling column, with the loading view on
        // top.
        return ScrollView(context).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(loadingState)
                addView(content)
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is busy from the start, until the first result reaches the observer.
        loadingState?.state = LoadingStateView.State.BUSY
        viewModel.observe(viewLifecycleOwner) { ooi ->
            if (ooi == null) {
                loadingState?.state = LoadingStateView.State.ERRONEOUS_MESSAGE
            } else {
                loadingState?.state = LoadingStateView.State.IDLE
                // The loaded title replaces the one set from the arguments.
                view.findViewById<Toolbar>(R.id.module_toolbar).title = ooi.title
                content?.let { bind(it, ooi) }
            }
        }
    }

    private fun bind(content: LinearLayout, ooi: OoiDetailed) {
        // Each result rebuilds everything, so a reload does not duplicate sections.
        content.removeAllViews()
        content.addView(textView(content, ooi.title).apply { textSize = 22f })
        content.addView(textView(content, ooi.category.title))
        ooi.teaserText?.let { content.addView(textView(content, it)) }
        ooi.texts?.long?.let { content.addView(textView(content, it)) }
        if (ooi.hasDradeZoImages) {
            // The audio player shows once its items are fetched, and lets go of them when removed.
            val player = ConstraintLayout(content.context).apply {
                // 16 dp of side padding, converted to pixels for the screen's density.
                val padding = DimensionUtils.dpToPx(context, 16f)
                setPadding(padding, 0, padding, 0)
            }
            content.addView(player)
            DradeZoController(content.context, player).setOoiDetailed(ooi)
        }
        ((ooi as? Tour)?.metrics ?: (ooi as? Track)?.metrics)?.let { metrics ->
            val minutes = metrics.duration?.minimal?.toInt() ?: 0
            // Length is divided by 1000, and minutes are split into hours and remaining minutes.
            // For example, length 12500 with 135 minutes gives 12.5, 2 and 15. A missing duration,
            // ascent or descent counts as 0.
            content.addView(textView(content, getString(R.string.ooi_details__metrics, metrics.length / 1000.0, minutes / 60, minutes % 60,
                metrics.elevation?.ascent ?: 0, metrics.elevation?.descent ?: 0)))
        }
        val contact = ooi.contact
        val openingHours = (ooi as? Poi)?.openingHours
        // The section appears only when there is contact data or opening hours. Inside it, each
        // row appears only when its value exists.
        if (contact != null || openingHours != null) {
            content.addView(CollapsibleSection(content.context).apply {
                setText(getString(R.string.ooi_details__contact))
                // Address parts are joined with commas into one line.
                contact?.address?.let { addLabeledRow(R.string.ooi_details__address, it.formatAddress(", ")) }
                contact?.phone?.let { addLabeledRow(R.string.ooi_details__phone, it) }
                contact?.email?.let { addLabeledRow(R.string.ooi_details__email, it) }
                contact?.url?.let { addLabeledRow(R.string.ooi_details__web, it) }
                openingHours?.let { addLabeledRow(R.string.ooi_details__opening_hours, it) }
            })
        }
        ooi.documents?.forEach { document ->
            content.addView(entry(content, getString(R.string.ooi_details__document, document.title ?: document.id)) {
                showFragment(OpenDocumentFragment.newInstance(document), null)
            })
        }
        // The weather entry needs a point. It opens the day pager at index 0 for this object's id,
        // title and type.
        if (ooi.point != null) {
            content.addView(entry(content, getString(R.string.ooi_details__weather)) {
                contentListener?.openFragment(WeatherDayPagerFragment.newInstance(ooi.id, ooi.title, ooi.type, 0), null)
            })
        }
    }

    /** A row that does something when tapped. */
    private fun entry(content: ViewGroup, text: String, onClick: () -> Unit): TextView =
        textView(content, text).apply {
            // Tappable rows use the app bar color.
            setTextColor(resources.getColor(R.color.customer_colors__app_bar, null))
            setOnClickListener { onClick() }
        }

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_TITLE = "ooi_title"
        private const val ARG_TYPE = "ooi_type"
        private const val ARG_SHARE_TOKEN = "share_token"
        private const val ARG_SOURCE = "source"

        /**
         * @param snippet the object's snippet, if the caller has it; gives the title when none is given
         * @param shareToken the token of a shared (not public) object
         * @param source where the user came from
         */
        @JvmStatic
        fun newInstance(id: String, title: String?, type: OoiType?, snippet: OoiSnippet?, shareToken: String?, source: String?): OoiDetailsFragment =
            OoiDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ID, id)
                    putString(ARG_TITLE, title ?: snippet?.title)
                    // The type falls back to the snippet's type and is stored as its raw value. It
                    // is null when neither is known.
                    putString(ARG_TYPE, (type ?: snippet?.type)?.mRawValue)
                    putString(ARG_SHARE_TOKEN, shareToken)
                    putString(ARG_SOURCE, source)
                }
            }
    }
}
