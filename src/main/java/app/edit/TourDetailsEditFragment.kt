/*
 * Lets a user edit a tour's ratings, best season, attribute tags and cross-country winter info
 * (skiing techniques and last grooming time), and reports each change to an injected Listener.
 * newInstance packs an OoiDetailed into arguments; onCreate restores state from the saved Bundle
 * when there is one and otherwise from those arguments; onCreateView binds the rating and season
 * views and shows winter controls as the loaded resolvable views allow; onActivityCreated loads
 * attribute groups and builds one SelectionButton per group. Pickers open as child fragments and
 * report back through onPickerItemSelectionChanged, which tells them apart by fragment tag.
 * Grooming is picked in two steps: onDateSet keeps the date in temporaryLastGrooming and opens a
 * time picker, then onTimeSet merges the time into lastGrooming.
 */
package app.edit

import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.crop.AttributesViewModel
import app.extensions.FragmentUtils
import app.extensions.ratingInfoBuilderOrNew
import app.extensions.seasonBuilderOrNew
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.PickerFragment
import com.zendelix.showcase.framework.PickerModels
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.SeasonsView
import formatting.DateFormatter
import formatting.Formatter
import app.binding.ModuleLayoutBinding
import pickers.DatePickerFragment
import pickers.TimePickerFragment
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import com.zendelix.thueringerwald.R as AppR

class TourDetailsEditFragment : ModuleFragment(), PickerFragment.Listener,
    DatePickerFragment.Listener, TimePickerFragment.Listener {

    /**
     * Tells the listener which of the four classification views produced the value passed to
     * onRatingChanged.
     */
    enum class RatingType {
        EXPERIENCE,
        LANDSCAPE,
        STAMINA,
        TECHNIQUE
    }

    /**
     * Each callback fires once per user change; the rating and season callbacks fire before the
     * fragment updates its own copy of that value.
     */
    interface Listener {
        fun onRatingChanged(ratingType: RatingType, value: Int)

        fun onSeasonChanged(season: Season)

        fun onAttributeSelectionChanged(attributeItem: PickerModels.Item?, selected: Boolean)

        fun onWinterInfoChanged(winterInfo: WinterInfo)
    }

    /**
     * Every callback goes through ?., so while this is null, changes are still applied locally but
     * nobody is told.
     */
    @BaseFragment.InjectListener
    var listener: Listener? = null

    /**
     * Replaced with a rebuilt copy through newBuilder on every rating change, then saved under
     * KEY_RATING_INFO.
     */
    private var ratingInfo: RatingInfo? = null
    private var season: Season? = null
    /**
     * Holds tag names, not titles; titles are only used for button subtexts. While null, attribute
     * selections are not recorded.
     */
    private var selectedAttributes: MutableList<String>? = null

    private var experienceView: ClassificationView? = null
    private var landscapeView: ClassificationView? = null
    private var staminaView: ClassificationView? = null
    private var techniqueView: ClassificationView? = null
    private var seasonsView: SeasonsView? = null

    private var skiingTechniqueButton: SelectionButton? = null
    private var lastGroomingButton: SelectionButton? = null

    private var skiingTechniques: List<SkiingTechnique>? = null
    /**
     * Epoch millis of the last grooming; null means none, and it is written to bundles as 0.
     */
    private var lastGrooming: Long? = null
    /**
     * Keeps the date chosen in the date picker until onTimeSet adds hour and minute to it.
     */
    private var temporaryLastGrooming: Long? = null

    private lateinit var dateFormatter: DateFormatter

    private var attributeContainer: LinearLayout? = null

    private var categoryId: String? = null

    private lateinit var viewModel: AttributesViewModel

    // Format style used for the last grooming date
    private val dateStyle: Int = DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same AttributesViewModel is returned after a
        // configuration change.
        viewModel = ViewModelProvider(this).get(AttributesViewModel::class.java)

        dateFormatter = Formatter.create(requireContext()).date()

        // Saved state wins over arguments, so edits made before recreation are not reset to the
        // tour's original values.
        if (savedInstanceState != null) {
            ratingInfo = BundleUtils.getRatingInfo(savedInstanceState, KEY_RATING_INFO)
            // The season travels wrapped in SeasonWrapper; any other stored Parcelable gives a
            // null season here.
            season = (savedInstanceState.getParcelable<Parcelable>(KEY_SEASON) as? SeasonWrapper)?.value()
            selectedAttributes = savedInstanceState.getStringArrayList(KEY_SELECTED_ATTRIBUTES)
            // getLong yields 0 when the key is absent; 0 stands for no grooming date.
            lastGrooming = savedInstanceState.getLong(KEY_LAST_GROOMING).takeIf { it != 0L }
            // Stored names must match SkiingTechnique constants, because valueOf throws for any
            // other string.
            skiingTechniques = savedInstanceState.getStringArrayList(KEY_SKIING_TECHNIQUE)
                ?.map { SkiingTechnique.valueOf(it) }
            categoryId = savedInstanceState.getString(KEY_CATEGORY_ID)
            // Unlike lastGrooming, an absent key is kept here as 0 rather than null.
            temporaryLastGrooming = savedInstanceState.getLong(KEY_TEMPORARY_LAST_GROOMING)
        } else {
            // Read arguments

            ratingInfo = arguments?.let { BundleUtils.getRatingInfo(it, KEY_RATING_INFO) }
            // On the arguments path, both lists fall back to an empty ArrayList, so later add and
            // remove calls have a list to work on.
            season = arguments?.getParcelable<SeasonWrapper>(KEY_SEASON)?.value()
            // toMutableList copies the argument list, so edits never change the arguments Bundle.
            selectedAttributes = arguments?.getStringArrayList(KEY_SELECTED_ATTRIBUTES)
                ?.toMutableList()
                ?: ArrayList()
            // A missing key yields 0L here, which stands for no grooming date.
            lastGrooming = arguments?.getLong(KEY_LAST_GROOMING)?.takeIf { it != 0L }
            skiingTechniques = arguments?.getStringArrayList(KEY_SKIING_TECHNIQUE)
                ?.map { SkiingTechnique.valueOf(it) }
                ?.toMutableList()
                ?: ArrayList()
            // KEY_CATEGORY_ID and ARG_CATEGORY_ID are both "category_id", so this reads the value
            // newInstance put in.
            categoryId = arguments?.getString(KEY_CATEGORY_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = ModuleLayoutBinding.inflate(
            AppR.layout.fragment_edit_details_module,
            inflater,
            container
        )

        val toolbar: Toolbar = binding.typedView(AppR.id.toolbar)
        setupToolbar(toolbar)

        // Rating views

        experienceView = binding.typedView(AppR.id.edit_tour_experience)
        landscapeView = binding.typedView(AppR.id.edit_tour_landscape)
        staminaView = binding.typedView(AppR.id.edit_tour_stamina)
        techniqueView = binding.typedView(AppR.id.edit_tour_technique)
        skiingTechniqueButton = binding.typedView(AppR.id.btn_skiing_technique)
        lastGroomingButton = binding.typedView(AppR.id.btn_last_grooming)
        seasonsView = binding.typedView(AppR.id.edit_tour_best_season)

        // Attributes
        attributeContainer = binding.typedView(AppR.id.edit_details_attribute_container)

        // Initial data

        ratingInfo =
            ratingInfo ?: ratingInfo.ratingInfoBuilderOrNew().build()

        // A rating field with no value is shown as 0.
        experienceView?.setClassification(ratingInfo?.experience ?: 0)
        landscapeView?.setClassification(ratingInfo?.landscape ?: 0)
        staminaView?.setClassification(ratingInfo?.stamina ?: 0)
        techniqueView?.setClassification(ratingInfo?.technique ?: 0)

        // Winter info
        val layoutWinterInfo: ViewGroup? = binding.typedView(AppR.id.layout_winter_info)
        // Starts hidden; only applyResolvableViews makes it visible, when the category resolves at
        // least one winter view.
        layoutWinterInfo?.visibility = View.GONE

        // Local copy so the null check smart-casts; the property is mutable and cannot be
        // smart-cast.
        val categoryId = categoryId
        // Winter controls need both a category id and the dms__enabled flag; otherwise they stay
        // hidden.
        if (categoryId != null && resources.getBoolean(R.bool.dms__enabled)) {
            // Every emission runs applyResolvableViews again with the new list.
            viewModel.loadResolvableViews(categoryId).observe(lifecycleOwner()) {
                applyResolvableViews(layoutWinterInfo, this, it)
            }
        }

        // Listeners
        experienceView?.setListener { rating: Int -> onExperienceRated(this, rating) }
        // Each view's callback goes to its own handler, which tags the value with the matching
        // RatingType.
        landscapeView?.setListener { rating: Int -> onLandscapeRated(this, rating) }
        staminaView?.setListener { rating: Int -> onStaminaRated(this, rating) }
        techniqueView?.setListener { rating: Int -> onTechniqueRated(this, rating) }

        // Replaces a null season with a built one before binding.
        season = season ?: season.seasonBuilderOrNew().build()
        // The season returned by bind becomes the stored value, so later saves use what the view
        // holds.
        season = seasonsView?.bind(SeasonsView.Mode.TWO_STATE_TOGGLE, season)
        // Each toggle sends the whole new Season to onSeasonSelected.
        seasonsView?.setListener { s: Season -> onSeasonSelected(this, s) }

        val view = binding.root
        setContentView(view)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a category id no attribute groups are loaded and the attribute container stays
        // empty.
        val categoryId = categoryId ?: return

        viewModel.loadAttributeGroups(categoryId)
            .observe(lifecycleOwner()) { tagGroups: List<TagGroup> ->
                bindAttributeTags(this, tagGroups)
            }
    }

    /**
     * The two winter views are checked on their own. Each one found makes the shared parent
     * visible along with its own button, so if only LAST_GROOMING is resolved, the technique
     * button keeps its layout visibility.
     */
    private fun applyResolvableViews(
        parent: ViewGroup?,
        fragment: TourDetailsEditFragment,
        resolvableViews: List<ResolvableView>
    ) {
        if (resolvableViews.contains(ResolvableView.CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT)) {
            parent?.visibility = View.VISIBLE
            skiingTechniqueButton?.visibility = View.VISIBLE
            // The subtext lists the current technique labels joined by ", ".
            skiingTechniqueButton?.setSubText(fragment.getSkiingTechniqueLabels()?.joinToString(", "))
            skiingTechniqueButton?.setOnClickListener { view: View ->
                openSkiingTechniquePicker(
                    fragment,
                    view
                )
            }
        }
        if (resolvableViews.contains(ResolvableView.CROSS_COUNTRY_SKIING_LAST_GROOMING)) {
            parent?.visibility = View.VISIBLE
            lastGroomingButton?.visibility = View.VISIBLE
            // 0 stands for no grooming, which leaves the subtext null instead of formatting the
            // epoch start.
            val lastGrooming = fragment.lastGrooming ?: 0L
            var subText: String? = null
            if (lastGrooming != 0L) {
                subText = fragment.dateFormatter.formatDate(Date(lastGrooming)).toText(fragment.dateStyle)
            }
            lastGroomingButton?.setSubText(subText)
            lastGroomingButton?.setOnClickListener { view: View ->
                openGroomingDatePicker(
                    fragment,
                    view
                )
            }
        }
    }

    /**
     * The picker opens on today, with 0L as the earliest date and now as the latest, so no future
     * date can be chosen.
     */
    private fun openGroomingDatePicker(fragment: TourDetailsEditFragment, view: View) {
        val initialDate: Long = Calendar.getInstance().timeInMillis
        val latestSelectableDate: Long = Calendar.getInstance().timeInMillis
        val dateFragment = DatePickerFragment.newInstance(
            initialDate,
            0L,
            latestSelectableDate
        )
        fragment.showFragment(dateFragment, DatePickerFragment::class.java.name)
    }

    private fun openSkiingTechniquePicker(fragment: TourDetailsEditFragment, view: View) {
        // The item's second argument holds the enum name; onPickerItemSelectionChanged reads it
        // back as tag and passes it to SkiingTechnique.valueOf.
        val skiingTechniqueClassic = PickerModels.Item(
            fragment.resources.getString(R.string.classic),
            SkiingTechnique.CLASSIC.name,
            null,
            -1,
            null
        ).apply {
            // Marks the item as already selected when the current list contains that technique.
            isSelected = fragment.skiingTechniques?.contains(SkiingTechnique.CLASSIC) ?: false
        }
        val skiingTechniqueSkating = PickerModels.Item(
            fragment.resources.getString(R.string.skating),
            SkiingTechnique.SKATING.name,
            null,
            -1,
            null
        ).apply {
            isSelected = fragment.skiingTechniques?.contains(SkiingTechnique.SKATING) ?: false
        }
        val pickerFragment =
            PickerFragment.newInstance(listOf(skiingTechniqueClassic, skiingTechniqueSkating), false, false)
        // The picker is built first, but nothing is shown if the fragment is no longer active.
        if (!FragmentUtils.isActive(fragment)) {
            return
        }
        // The fragment tag is how onPickerItemSelectionChanged knows this picker's results are
        // techniques; the back stack entry lets Back close the picker.
        fragment.childFragmentManager.beginTransaction()
            .replace(AppR.id.fragment_container_sub_module, pickerFragment, TAG_SKIING_TECHNIQUE_PICKER)
            .addToBackStack(null)
            .commit()
    }

    /**
     * When ratingInfo is null the listener is still called but the local value stays null; the
     * same holds for the other three rating handlers.
     */
    private fun onExperienceRated(fragment: TourDetailsEditFragment, value: Int) {
        fragment.listener?.onRatingChanged(RatingType.EXPERIENCE, value)
        fragment.ratingInfo = fragment.ratingInfo?.newBuilder()?.experience(value)?.build()
    }

    private fun onLandscapeRated(fragment: TourDetailsEditFragment, value: Int) {
        fragment.listener?.onRatingChanged(RatingType.LANDSCAPE, value)
        fragment.ratingInfo = fragment.ratingInfo?.newBuilder()?.landscape(value)?.build()
    }

    private fun onStaminaRated(fragment: TourDetailsEditFragment, value: Int) {
        fragment.listener?.onRatingChanged(RatingType.STAMINA, value)
        fragment.ratingInfo = fragment.ratingInfo?.newBuilder()?.stamina(value)?.build()
    }

    private fun onTechniqueRated(fragment: TourDetailsEditFragment, value: Int) {
        fragment.listener?.onRatingChanged(RatingType.TECHNIQUE, value)
        fragment.ratingInfo = fragment.ratingInfo?.newBuilder()?.technique(value)?.build()
    }

    /**
     * The listener gets the new season before the stored value is replaced.
     */
    private fun onSeasonSelected(fragment: TourDetailsEditFragment, season: Season) {
        fragment.listener?.onSeasonChanged(season)
        fragment.season = season
    }

    /**
     * Writes the same keys onCreate reads back. Null lists are saved as empty lists and null times
     * as 0, which onCreate turns back into null for lastGrooming only.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        BundleUtils.put(outState, KEY_RATING_INFO, ratingInfo)
        // A null season is still wrapped, so onCreate's cast to SeasonWrapper always succeeds.
        outState.putParcelable(KEY_SEASON, SeasonWrapper(season))
        outState.putStringArrayList(KEY_SELECTED_ATTRIBUTES, ArrayList(selectedAttributes ?: emptyList()))
        outState.putLong(KEY_LAST_GROOMING, lastGrooming ?: 0)
        outState.putString(KEY_CATEGORY_ID, categoryId)
        outState.putStringArrayList(KEY_SKIING_TECHNIQUE, ArrayList(skiingTechniques?.map { it.name } ?: emptyList()))
        outState.putLong(KEY_TEMPORARY_LAST_GROOMING, temporaryLastGrooming ?: 0)
    }

    /**
     * Adds one SelectionButton per tag group. The button tag is title plus index, so two groups
     * both titled "Features" get "Features0" and "Features1", and results can still be routed to
     * the right button.
     */
    private fun bindAttributeTags(
        fragment: TourDetailsEditFragment,
        tagGroups: List<TagGroup>
    ) {
        for ((index, tagGroup) in tagGroups.withIndex()) {
            val attributeButton = SelectionButton(fragment.requireContext())
            attributeButton.setText(tagGroup.title)
            val tag = tagGroup.title + index.toString()
            attributeButton.tag = tag
            // Collects titles of preselected tags for the subtext, while matching itself uses tag
            // names.
            val selectedValues: MutableList<String> = ArrayList()
            val attributeItems = tagGroup.tags.map { currentTag ->
                PickerModels.Item(
                    currentTag.title,
                    currentTag.name,
                    null,
                    -1,
                    null
                ).also {
                    val selected = selectedAttributes?.contains(currentTag.name) ?: false
                    if (selected) {
                        // Add the title to show on the selection button
                        it.isSelected = true
                        selectedValues.add(currentTag.title)
                    }
                }
            }
            // The picker gets the button's tag as its fragment tag, so results come back to this
            // button.
            attributeButton.setOnClickListener {
                openAttributePicker(
                    attributeItems,
                    fragment,
                    tag,
                    it
                )
            }
            // Shows the selected titles joined by ", ", or an empty string when none is selected.
            attributeButton.setSubText(selectedValues.joinToString(", "))
            fragment.attributeContainer?.addView(attributeButton)
        }
    }

    private fun openAttributePicker(
        attributeItems: List<PickerModels.Item>,
        fragment: TourDetailsEditFragment,
        tag: String,
        view: View
    ) {
        // The picker is built before the activity check, so on an inactive fragment it is simply
        // dropped.
        val pickerFragment = PickerFragment.newInstance(attributeItems, false, false)

        if (!FragmentUtils.isActive(fragment)) {
            return
        }

        fragment.childFragmentManager.beginTransaction()
            .replace(AppR.id.fragment_container_sub_module, pickerFragment, tag)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Results are routed by the picker's fragment tag: the technique picker tag goes to the first
     * branch, and any other tag is treated as an attribute group button tag.
     */
    override fun onPickerItemSelectionChanged(
        pickerFragment: PickerFragment?,
        item: PickerModels.Item?,
        selected: Boolean,
        allSelectedItems: List<PickerModels.Item>?
    ) {
        if (pickerFragment?.tag == TAG_SKIING_TECHNIQUE_PICKER) {
            // Rebuilds the whole technique list from allSelectedItems instead of applying the
            // single change; a null list clears it.
            skiingTechniques = allSelectedItems?.map { SkiingTechnique.valueOf(it.tag) }?.toMutableList() ?: ArrayList()

            skiingTechniqueButton?.setSubText(getSkiingTechniqueLabels()?.joinToString(", "))

            // Tells the listener about the new technique set.
            updateWinterInfo()
        } else {
            // Finds the group's button by the tag shared with the picker and shows the titles of
            // every item now selected.
            attributeContainer?.findViewWithTag<SelectionButton>(pickerFragment?.tag)
                ?.setSubText(allSelectedItems?.joinToString(", ") { it.title })

            val attributeTag = item?.tag

            // A selection with a null tag falls into the else branch, where removing null changes
            // nothing.
            if (selected && attributeTag != null) {
                selectedAttributes?.add(attributeTag)
            } else {
                selectedAttributes?.remove(attributeTag)
            }

            // Called for every change, including deselections and null items.
            listener?.onAttributeSelectionChanged(item, selected)
        }
    }

    /**
     * Maps each technique to its display string; constants other than SKATING and CLASSIC are
     * dropped.
     */
    fun getSkiingTechniqueLabels(): List<String>? {
        return skiingTechniques?.mapNotNull {
            when (it) {
                SkiingTechnique.SKATING ->
                    resources.getString(R.string.skating)
                SkiingTechnique.CLASSIC ->
                    resources.getString(R.string.classic)
                else -> null
            }
        }
    }

    /**
     * lastGrooming has not changed yet, so the WinterInfo sent here still carries the previous
     * grooming time.
     */
    override fun onDateSet(fragment: DatePickerFragment?, newDate: Long) {
        temporaryLastGrooming = newDate
        updateWinterInfo()

        // The time picker opens on the current hour and minute and follows the device's 12 or 24
        // hour setting.
        val calendar = Calendar.getInstance()

        showFragment(
            TimePickerFragment.newInstance(
                calendar[Calendar.HOUR_OF_DAY],
                calendar[Calendar.MINUTE],
                DateFormat.is24HourFormat(requireContext())
            ),
            TimePickerFragment::class.java.name
        )
    }

    /**
     * Overwrites only hour and minute on the chosen date; seconds and milliseconds stay as they
     * were in newDate. If the picked date was at 00:00 and the user chooses 14:30, lastGrooming
     * becomes 14:30 that day in the default time zone.
     */
    override fun onTimeSet(fragment: TimePickerFragment, hourOfDay: Int, minute: Int) {
        val calendar: Calendar = Calendar.getInstance()
        // Falls back to 0, the epoch start, if no date was stored.
        calendar.timeInMillis = temporaryLastGrooming ?: 0

        calendar[Calendar.HOUR_OF_DAY] = hourOfDay
        calendar[Calendar.MINUTE] = minute
        lastGrooming = calendar.timeInMillis

        lastGroomingButton?.setSubText(dateFormatter.formatDate(Date(lastGrooming ?: 0)).toText(dateStyle))

        updateWinterInfo()
    }

    /**
     * Builds a new WinterInfo from the current techniques and lastGrooming; a null lastGrooming
     * stays null instead of being converted to an ISO 8601 timestamp.
     */
    private fun updateWinterInfo() {
        listener?.onWinterInfoChanged(
            WinterInfo.builder()
                .crossCountrySkiingTechniques(skiingTechniques?.toSet() ?: setOf())
                .lastGrooming(
                    lastGrooming
                        ?.let {
                            TimestampUtils.iso8601Timestamp(it)
                        })
                .build()
        )
    }

    companion object {

        private const val ARG_MODULE_TITLE_ID = "module_title_id"
        /**
         * Same string as KEY_CATEGORY_ID, which is how onCreate reads this argument.
         */
        private const val ARG_CATEGORY_ID = "category_id"

        private const val KEY_SEASON = "season"
        private const val KEY_RATING_INFO = "rating_info"
        private const val KEY_SELECTED_ATTRIBUTES = "selected_attributes"
        private const val KEY_SKIING_TECHNIQUE = "skiing_technique"
        private const val KEY_LAST_GROOMING = "last_grooming"
        private const val KEY_CATEGORY_ID = "category_id"
        private const val KEY_TEMPORARY_LAST_GROOMING = "temporary_last_grooming"

        private const val TAG_SKIING_TECHNIQUE_PICKER = "skiing_technique_picker"

        /**
         * Every object gets the module title and category id; only a TOUR also gets ratings,
         * attribute names, season, techniques and last grooming.
         */
        @JvmStatic
        fun newInstance(ooi: OoiDetailed): TourDetailsEditFragment {
            val args = Bundle().apply {
                putInt(ARG_MODULE_TITLE_ID, R.string.details)
                putString(ARG_CATEGORY_ID, ooi.category.id)

                // If the type is TOUR but the cast fails, only an empty SeasonWrapper is added,
                // since the other values come through tour?.
                if (ooi.type == OoiType.TOUR) {
                    val tour = ooi as? Tour
                    BundleUtils.put(this, KEY_RATING_INFO, tour?.ratingInfo)
                    tour?.properties?.let {
                        putStringArrayList(
                            KEY_SELECTED_ATTRIBUTES,
                            ArrayList(it.map { it.name })
                        )
                    }
                    putParcelable(KEY_SEASON, SeasonWrapper(tour?.season))
                    // Techniques are stored by enum name and the grooming time as epoch millis
                    // converted from its ISO 8601 string, matching how onCreate reads them.
                    tour?.winterInfo?.let {
                        it.crossCountrySkiingTechniques?.let {
                            putStringArrayList(KEY_SKIING_TECHNIQUE, ArrayList(it.map {it.name}))
                        }
                        it.lastGrooming?.let {
                            putLong(
                                KEY_LAST_GROOMING,
                                TimestampUtils.millisFromIso8601Timestamp(it)
                            )
                        }
                    }
                }
            }

            return TourDetailsEditFragment().apply {
                arguments = args
            }
        }
    }
}
