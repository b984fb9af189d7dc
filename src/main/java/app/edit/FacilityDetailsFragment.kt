/*
 * Provides a module screen for editing a facility's long description and its activity categories,
 * with the fragment arguments acting as the shared state. `newInstance` puts each text under its
 * `DescriptionField` name and the categories under `ARG_ACTIVITIES`. `onCreateView` reads both
 * back to fill the editor and the activities button. Every edit is forwarded to the injected
 * `Listener`. A picked set of activities comes back through `onActivitiesSelected`, which writes
 * it into the same arguments, so the button and the next picker reflect the latest choice.
 */
package app.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import app.binding.ModuleLayoutBinding
import app.categories.CategoryPickerDialog
import app.extensions.FragmentUtils
import app.repository.CategoryRepository
import app.support.SimpleTextWatcher
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R as AppR
import utils.setInitialText

class FacilityDetailsFragment : ModuleFragment(), CategoryPickerDialog.Listener {

    /**
     * Receives the full current text after every edit and the complete category list after every
     * selection; both calls are skipped while no listener is injected.
     */
    interface Listener {
        fun onTextChanged(key: DescriptionField, text: String)
        fun onActivitiesChanged(activities: List<Category>)
    }

    @BaseFragment.InjectListener
    private var listener: Listener? = null

    private var activitiesButton: SelectionButton? = null

    /**
     * Called by the picker. Writing the selection back into the arguments is what lets the next
     * click preselect it and lets a recreated view show it again in `onCreateView`; without it
     * both would fall back to the categories passed to `newInstance`.
     */
    override fun onActivitiesSelected(activities: List<CategoryTree>) {
        activitiesButton?.setSubText(UriBuilder.joinTokens(", ", activities.map { it.title }))
        arguments?.let { BundleUtils.putCategories(it, ARG_ACTIVITIES, activities) }
        listener?.onActivitiesChanged(activities)
    }

    /**
     * Each watcher is bound to one field and sends the whole text, not the change. For example,
     * typing "b" after "a" reports "ab" for `LONG`.
     */
    private fun createTextWatcher(key: DescriptionField): TextWatcher {
        return object : SimpleTextWatcher() {
            override fun onTextEdited(editable: Editable) {
                listener?.onTextChanged(key, "$editable")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val binding = ModuleLayoutBinding.inflate(AppR.layout.fragment_edit_facility_details_module, inflater, container)

        val toolbar = binding.findView(AppR.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        // The watcher is attached only after the initial text is set, so filling the field from
        // the arguments is not reported to the listener as an edit.
        binding.typedView<EditText>(AppR.id.edit_text_long).run {
            setInitialText(arguments?.getString(DescriptionField.LONG.name))
            addTextChangedListener(createTextWatcher(DescriptionField.LONG))
        }

        // This is null when there are no arguments; a null or empty list leaves the button's
        // subtext unset.
        val categories = arguments?.let { BundleUtils.getCategories(it, ARG_ACTIVITIES) }
        activitiesButton = (binding.findView(AppR.id.button_activities) as SelectionButton).apply {
            if (!categories.isNullOrEmpty()) {
                setSubText(UriBuilder.joinTokens(", ", categories.map { it.title }))
            }
            setOnClickListener {
                hideKeyboard()

                val builder = CategoryPickerDialog.builder()
                        .treeType(CategoryRepository.TreeType.ROUTING_TOUR_TREE)
                        .title(this@FacilityDetailsFragment.resources.getString(R.string.activities))
                        .multiSelect(true)
                        .showSearch(true)
                        .showAll(false)
                // The preselection comes from the fragment arguments, which hold the latest
                // selection.
                arguments?.let { BundleUtils.getCategories(it, ARG_ACTIVITIES) }?.let { selected ->
                    builder.selectedTitles(selected.asSequence().map { it.title }.toList())
                }

                // The picker is only added while FragmentUtils.isActive holds for this fragment.
                if (FragmentUtils.isActive(this@FacilityDetailsFragment)) {
                    // `replace` with `addToBackStack` puts the picker in the sub-module container,
                    // so pressing back pops it and returns to this editor.
                    childFragmentManager.beginTransaction()
                            .replace(AppR.id.fragment_container_sub_module, builder.build())
                            .addToBackStack(null)
                            .commit()
                }
            }
        }

        val view = binding.root
        setContentView(view)

        return view
    }

    // -------------------------------------------------------------------------------------------------------------
    // Factory
    // -------------------------------------------------------------------------------------------------------------

    companion object {

        /**
         * Fields whose text is null are dropped, so the `!!` only sees non-null values. For
         * example, null texts or a null long text give an empty map, and a long text of "abc"
         * gives {LONG="abc"}.
         */
        fun Texts?.toTextMap(): Map<DescriptionField, String> {
            // Only accept non-null values
            return mapOf(DescriptionField.LONG to this?.long).filterValues { it != null }.mapValues { it.value!! }
        }

        private const val ARG_ACTIVITIES = "arg_activities"

        @JvmStatic
        fun newInstance(textValues: Map<DescriptionField, String>, categories: List<Category>): FacilityDetailsFragment {
            val arguments = Bundle()

            arguments.putInt("module_title_id", R.string.details)

            // Keys are the enum names, matching the `DescriptionField.LONG.name` lookup in
            // `onCreateView`; a field missing from the map reads back as null there.
            for ((key, text) in textValues) {
                arguments.putString(key.name, text)
            }

            BundleUtils.putCategories(arguments, ARG_ACTIVITIES, categories)

            return FacilityDetailsFragment().apply { setArguments(arguments) }
        }

        @JvmStatic
        fun fromFacility(facility: Facility): FacilityDetailsFragment {
            // Copies the facility's texts, minus any null ones, and its activities into the
            // arguments.
            return newInstance(facility.texts.toTextMap(), facility.activities)
        }

    }

}
