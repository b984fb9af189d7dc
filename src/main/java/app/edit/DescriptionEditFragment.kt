/*
 * Builds an editing screen with ten text fields for a point's descriptive texts and reports each
 * edit back through a listener. The companion turns an OoiDetailed's Texts into a map keyed by
 * DescriptionField and stores each value in the fragment arguments under the enum constant's name.
 * onCreateView reads the same names back to prefill the fields, then attaches one watcher per
 * field that forwards the field's key and its whole current text. Texts reach the fields only
 * through the arguments Bundle, so the factory methods must create the fragment for any field to
 * be prefilled.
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

import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

import app.binding.ModuleLayoutBinding
import app.support.SimpleTextWatcher
import utils.setInitialText

class DescriptionEditFragment : ModuleFragment() {

    /**
     * Receives the complete current text of one field, not just the change, tagged with the field
     * it came from.
     */
    interface OnTextChangedListener {
        fun onTextChanged(key: DescriptionField, text: String)
    }

    /**
     * Read only through safe calls, so while it is null, edits go nowhere.
     */
    @BaseFragment.InjectListener
    private var listener: OnTextChangedListener? = null

    /**
     * Each watcher captures its own key, so one listener method can tell the ten fields apart.
     */
    private fun createTextWatcher(key: DescriptionField): TextWatcher = object : SimpleTextWatcher() {

        override fun onTextEdited(editable: Editable) {
            listener?.onTextChanged(key, editable.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ModuleLayoutBinding.inflate(R.layout.fragment_edit_tour_description_module, inflater, container)
        val toolbar = binding.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        val editTextShort: EditText = binding.typedView(R.id.edit_text_short)
        val editTextLong: EditText = binding.typedView(R.id.edit_text_long)
        val editTextDirections: EditText = binding.typedView(R.id.edit_text_directions)
        val editTextStartingPoint: EditText = binding.typedView(R.id.edit_text_starting_point)
        val editTextDestination: EditText = binding.typedView(R.id.edit_text_destination)
        val editTextTerms: EditText = binding.typedView(R.id.edit_text_terms)
        val editTextTip: EditText = binding.typedView(R.id.edit_text_tip)
        val editTextSafetyGuidelines: EditText = binding.typedView(R.id.edit_text_safety_guidelines)
        val editTextEquipment: EditText = binding.typedView(R.id.edit_text_equipment)
        val editTextAdditionalInfo: EditText = binding.typedView(R.id.edit_text_additional_info)

        // Keys are the enum names written by newInstanceFromTexts, and a key left out of the map
        // reads as null. For example, texts with short = "A" and tip = null give a Bundle holding
        // only "SHORT", so getString("TIP") returns null here.
        editTextShort.setInitialText(arguments?.getString(DescriptionField.SHORT.name))
        editTextLong.setInitialText(arguments?.getString(DescriptionField.LONG.name))
        editTextDirections.setInitialText(arguments?.getString(DescriptionField.DIRECTIONS.name))
        editTextStartingPoint.setInitialText(arguments?.getString(DescriptionField.STARTING_POINT.name))
        editTextDestination.setInitialText(arguments?.getString(DescriptionField.DESTINATION.name))
        editTextTerms.setInitialText(arguments?.getString(DescriptionField.TERMS.name))
        editTextTip.setInitialText(arguments?.getString(DescriptionField.TIP.name))
        editTextSafetyGuidelines.setInitialText(arguments?.getString(DescriptionField.SAFETY_GUIDELINES.name))
        editTextEquipment.setInitialText(arguments?.getString(DescriptionField.EQUIPMENT.name))
        editTextAdditionalInfo.setInitialText(arguments?.getString(DescriptionField.ADDITIONAL_INFO.name))

        // Watchers are attached only after the initial text is set, so prefilling the fields does
        // not reach them.
        editTextShort.addTextChangedListener(createTextWatcher(DescriptionField.SHORT))
        editTextLong.addTextChangedListener(createTextWatcher(DescriptionField.LONG))
        editTextDirections.addTextChangedListener(createTextWatcher(DescriptionField.DIRECTIONS))
        editTextStartingPoint.addTextChangedListener(createTextWatcher(DescriptionField.STARTING_POINT))
        editTextDestination.addTextChangedListener(createTextWatcher(DescriptionField.DESTINATION))
        editTextTerms.addTextChangedListener(createTextWatcher(DescriptionField.TERMS))
        editTextTip.addTextChangedListener(createTextWatcher(DescriptionField.TIP))
        editTextSafetyGuidelines.addTextChangedListener(createTextWatcher(DescriptionField.SAFETY_GUIDELINES))
        editTextEquipment.addTextChangedListener(createTextWatcher(DescriptionField.EQUIPMENT))
        editTextAdditionalInfo.addTextChangedListener(createTextWatcher(DescriptionField.ADDITIONAL_INFO))

        return binding.root.also {
            setContentView(it)
        }
    }

    companion object DescriptionFragmentFactory {

        // Fields without text are left out of the result
        fun toTextMap(texts: Texts?): Map<DescriptionField, String> {
            // A null Texts leaves this map empty, so the result is an empty map and every field
            // starts blank.
            val pairs = mutableMapOf<DescriptionField, String?>()
            if (texts != null) {
                pairs[DescriptionField.SHORT] = texts.short
                pairs[DescriptionField.LONG] = texts.long
                pairs[DescriptionField.DIRECTIONS] = texts.directions
                pairs[DescriptionField.STARTING_POINT] = texts.startingPoint
                pairs[DescriptionField.DESTINATION] = texts.destination
                pairs[DescriptionField.TERMS] = texts.terms
                pairs[DescriptionField.TIP] = texts.tip
                pairs[DescriptionField.SAFETY_GUIDELINES] = texts.safetyGuidelines
                pairs[DescriptionField.EQUIPMENT] = texts.equipment
                pairs[DescriptionField.ADDITIONAL_INFO] = texts.additionalInformation
            }
            // The filter drops null values first, which is why the !! in mapValues cannot throw.
            return pairs.filter { it.value != null }.mapValues { it.value!! }
        }

        /**
         * Goes through toTextMap, so only fields with text end up in the arguments.
         */
        @JvmStatic
        fun newInstance(ooi: OoiDetailed): DescriptionEditFragment {
            return newInstanceFromTexts(toTextMap(ooi.texts))
        }

        /**
         * Values may be null; a null value is stored under its key and reads back as null, the
         * same as a missing key.
         */
        @JvmStatic
        fun newInstanceFromTexts(textValues: Map<DescriptionField, String?>): DescriptionEditFragment {
            Bundle().apply {
                // This title key is not read in this file.
                putInt("module_title_id", com.zendelix.navigation.R.string.description)

                for ((key, value) in textValues) {
                    putString(key.name, value)
                }
            }.also {
                // The return inside also exits the function directly and hands back a fragment
                // whose arguments are the Bundle just filled.
                return DescriptionEditFragment().apply { arguments = it }
            }
        }
    }
}
