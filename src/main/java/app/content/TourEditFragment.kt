/*
 * Edits a tour through a TourEditViewModel, which is handed to the base editor as its navigator,
 * while an AttributesViewModel supplies the exposition choices. The view adds a header and one
 * SelectionButton row per sub-editor. bindTrack refreshes them from the tour it is given, and
 * tapping a row opens that sub-editor with the last bound tour. The sub-editors and the image
 * picker report back through the listener methods, and each one applies its change with
 * getEditViewModel().update. The edited tour is therefore held in the model, not in this fragment.
 */
package app.content

import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.crop.AttributesViewModel
import app.crop.Navigator
import app.crop.TourEditViewModel
import app.edit.DescriptionEditFragment
import app.edit.DescriptionField
import app.edit.ExpositionEditFragment
import app.edit.ImagePickerFragment
import app.edit.TourDetailsEditFragment
import app.extensions.FragmentUtils
import app.extensions.ratingInfoBuilderOrNew
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.PickerModels
import com.zendelix.thueringerwald.R

/**
 * The tour editor: the tour's title and category, and a row for each sub-module (description,
 * details, expositions, images), which opens over it and reports each change. Save stores the tour
 * with the user's tours, which sends it to the API server.
 */
class TourEditFragment : BaseEditOoiFragment<Tour, Tour.Builder>(),
    DescriptionEditFragment.OnTextChangedListener,
    ExpositionEditFragment.OnExpositionsChangedListener,
    TourDetailsEditFragment.Listener,
    ImagePickerFragment.Listener {

    /** Where the editor was opened from. */
    enum class Origin { TOUR_PLANNER, IMPORT }

    /**
     * Both models are set only in createViewModel; reading either one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tourViewModel: TourEditViewModel
    private lateinit var attributesViewModel: AttributesViewModel
    /**
     * The last tour passed to bindTrack; row clicks do nothing while it is still null.
     */
    private var tour: Tour? = null
    private var header: TextView? = null
    /**
     * Rows are keyed by their title string resource, so bindTrack can find the row to update
     * without a field for each one.
     */
    private val rows = mutableMapOf<Int, SelectionButton>()

    override fun createViewModel(): Navigator<Tour, Tour.Builder> {
        tourViewModel = ViewModelProvider(this).get(TourEditViewModel::class.java)
        attributesViewModel = ViewModelProvider(this).get(AttributesViewModel::class.java)
        return tourViewModel
    }

    override fun getLayoutResId(): Int = R.layout.layout_edit_tour

    override fun onReloadRequested() {
        // Without a stored id nothing happens; otherwise the tour's details screen is shown in
        // place of the editor.
        arguments?.getString(ARG_OOI_ID)?.let { getNavigation().show(OoiDetailsFragment.newInstance(it, null, OoiType.TOUR, null, null, null), null) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val content = view.findViewById<LinearLayout>(R.id.content_container)!!
        header = TextView(inflater.context).apply { setPadding(48, 32, 48, 16) }.also { content.addView(it) }
        // Builds a row, registers it under its title and appends it to the content column. The
        // order of the calls below is therefore the order of the rows on screen.
        fun row(title: Int, onClick: (Tour) -> Unit) = SelectionButton(inflater.context).apply {
            setText(getString(title))
            setOnClickListener { tour?.let(onClick) }
            rows[title] = this
            content.addView(this)
        }
        row(R.string.description) { openSubModule(DescriptionEditFragment.newInstance(it)) }
        row(R.string.details) { openSubModule(TourDetailsEditFragment.newInstance(it)) }
        // The exposition editor opens only when the resolvable views for the tour's category
        // arrive from the attributes model, and it opens with those views.
        row(R.string.edit_tour__expositions) { tour ->
            attributesViewModel.loadResolvableViews(tour.category.id).observe(viewLifecycleOwner) { openSubModule(ExpositionEditFragment.newInstance(tour, it)) }
        }
        row(R.string.edit_tour__images) {
            if (FragmentUtils.isActive(this)) {
                // The picker has no view of its own: it shows its dialogs and reports what was picked.
                childFragmentManager.beginTransaction().add(ImagePickerFragment.newInstance().apply { showsDialog = false }, "image_picker_dialog").commit()
            }
        }
        return view
    }

    override fun bindTrack(track: Tour?) {
        // A null tour leaves the current tour, header and rows as they are.
        tour = track ?: return
        header?.text = getString(R.string.edit_tour__header, track.title.orEmpty(), track.category.title.orEmpty())
        // The short text is shown if present, otherwise the long one. For example, short null and
        // long "Loop" shows "Loop".
        rows[R.string.description]?.setSubText(track.texts?.short ?: track.texts?.long)
        // The expositions are sorted before joining, so the text does not depend on the set's
        // iteration order.
        rows[R.string.edit_tour__expositions]?.setSubText(track.exposition?.sorted()?.joinToString(", ") { it.mRawValue })
        // The count is passed twice: once to choose the plural form and once as the number in the
        // text. A missing image list counts as zero.
        rows[R.string.edit_tour__images]?.setSubText(resources.getQuantityString(R.plurals.edit_tour__image_count, track.images.orEmpty().size, track.images.orEmpty().size))
    }

    /**
     * Only the field named by key changes. A tour without texts starts from an empty Texts, and
     * copy keeps every other field, so the when must name every DescriptionField.
     */
    override fun onTextChanged(key: DescriptionField, text: String) = getEditViewModel().update { tour ->
        val texts = tour.texts ?: Texts()
        texts(
            when (key) {
                DescriptionField.SHORT -> texts.copy(short = text)
                DescriptionField.LONG -> texts.copy(long = text)
                DescriptionField.DIRECTIONS -> texts.copy(directions = text)
                DescriptionField.STARTING_POINT -> texts.copy(startingPoint = text)
                DescriptionField.DESTINATION -> texts.copy(destination = text)
                DescriptionField.TERMS -> texts.copy(terms = text)
                DescriptionField.TIP -> texts.copy(tip = text)
                DescriptionField.SAFETY_GUIDELINES -> texts.copy(safetyGuidelines = text)
                DescriptionField.EQUIPMENT -> texts.copy(equipment = text)
                DescriptionField.ADDITIONAL_INFO -> texts.copy(additionalInformation = text)
            }
        )
    }

    override fun onExpositionsChanged(exposition: Set<Exposition>) = getEditViewModel().update { exposition(exposition) }

    /**
     * Sets only the rating named by ratingType on the builder from ratingInfoBuilderOrNew, then
     * stores the built rating info.
     */
    override fun onRatingChanged(ratingType: TourDetailsEditFragment.RatingType, value: Int) = getEditViewModel().update { tour ->
        val rating = tour.ratingInfo.ratingInfoBuilderOrNew()
        ratingInfo(
            when (ratingType) {
                TourDetailsEditFragment.RatingType.EXPERIENCE -> rating.experience(value)
                TourDetailsEditFragment.RatingType.LANDSCAPE -> rating.landscape(value)
                TourDetailsEditFragment.RatingType.STAMINA -> rating.stamina(value)
                TourDetailsEditFragment.RatingType.TECHNIQUE -> rating.technique(value)
            }.build()
        )
    }

    override fun onSeasonChanged(season: Season) = getEditViewModel().update { season(season) }

    override fun onAttributeSelectionChanged(attributeItem: PickerModels.Item?, selected: Boolean) {
        // A null item changes nothing.
        val item = attributeItem ?: return
        // Any property with the item's tag is removed first, so each tag appears at most once. For
        // example, [a, b] with b deselected becomes [a], and selecting b again gives [a, b].
        getEditViewModel().update { tour ->
            properties(tour.properties.orEmpty().filter { it.name != item.tag } + if (selected) listOf(Tag(item.tag, item.title)) else emptyList())
        }
    }

    override fun onWinterInfoChanged(winterInfo: WinterInfo) = getEditViewModel().update { winterInfo(winterInfo) }

    /**
     * Makes one addImage call per image, in the order they were picked.
     */
    override fun onImagesPicked(fragment: ImagePickerFragment, images: List<Image>) = images.forEach { getEditViewModel().addImage(it) }

    /** A picked or taken picture goes into the tour's gallery. */
    override fun onUriPicked(fragment: ImagePickerFragment, uri: Uri, locationWhenTaken: Location?): Boolean {
        // The image from the import callback is added only when it is not null, so a null result
        // adds nothing.
        tourViewModel.importImage(uri.toString()) { image -> image?.let { getEditViewModel().addImage(it) } }
        return true
    }

    override fun getTitleResId(): Int = R.string.edit_tour__title

    override fun getDeleteAlertResId(): Int = R.string.delete_tour_alert

    override fun getDeleteTitleResId(): Int = R.string.delete_tour

    override fun getResetAlertResId(): Int = R.string.alert_reset_generic

    override fun getSaveAlertResId(): Int = R.string.alert_save_text

    companion object {
        /** The editor of the tour, e.g. one just planned or converted from a track. */
        @JvmStatic
        fun newInstance(tour: Tour, origin: Origin): TourEditFragment = TourEditFragment().apply {
            // The tour id lets onReloadRequested open the details later, and the whole tour is
            // stored under TourEditViewModel.ARG_TOUR.
            arguments = Bundle().apply {
                putString(ARG_OOI_ID, tour.id)
                BundleUtils.put(this, TourEditViewModel.ARG_TOUR, tour)
            }
        }
    }
}
