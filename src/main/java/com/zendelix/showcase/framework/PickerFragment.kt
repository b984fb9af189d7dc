/*
 * Builds a scrollable column of check boxes from a serialized list of entries, optionally headed
 * by a title and a search field, and reports each tick to a listener. The entry list comes from
 * the arguments, or from saved state in preference to them, and is written back on save, so the
 * selected flags survive recreation. A tick first updates the entry itself. In single choice
 * bindItems then redraws the rows, and onSelectionChanged passes on the entry together with every
 * entry still selected.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.support.SimpleTextWatcher
import android.text.Editable
import com.zendelix.thueringerwald.R

/**
 * A list of entries to tick, over the screen that shows it; each change goes to the listener with
 * all entries now chosen. With single choice a tick clears the others; with search a field
 * filters the entries by title.
 */
open class PickerFragment : BaseFragment() {

    /**
     * Hears every tick and untick; allSelectedItems is computed after single choice has cleared
     * the other entries.
     */
    interface Listener {
        fun onPickerItemSelectionChanged(
            pickerFragment: PickerFragment?,
            item: PickerModels.Item?,
            selected: Boolean,
            allSelectedItems: List<PickerModels.Item>?
        )
    }

    @BaseFragment.InjectListener
    private var listener: Listener? = null

    /**
     * Holds one CheckBox per entry, in the order of items; the search filter relies on child i
     * standing for items[i].
     */
    private var rows: LinearLayout? = null

    protected var items: List<PickerModels.Item> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the arguments, so entries ticked before recreation keep their
        // isSelected flags; if neither bundle holds a list, the empty default stays.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        items = (savedInstanceState ?: arguments)?.getSerializable(ARG_ITEMS) as? List<PickerModels.Item> ?: items
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        arguments?.getString(ARG_TITLE)?.let { content.addView(TextView(context).apply { text = it; textSize = 20f; setPadding(32, 32, 32, 16) }) }
        if (arguments?.getBoolean(ARG_SHOW_SEARCH) == true) {
            content.addView(EditText(context).apply {
                setHint(android.R.string.search_go)
                addTextChangedListener(object : SimpleTextWatcher() {
                    override fun onTextEdited(editable: Editable) {
                        // Hides each row whose title lacks the typed text, ignoring case; e.g.
                        // typing "ir" keeps "Birch" and hides "Oak".
                        rows?.let { r -> (0 until r.childCount).forEach { r.getChildAt(it).visibility = if (items[it].title.contains(editable, true)) View.VISIBLE else View.GONE } }
                    }
                })
            })
        }
        // The rows container is created before bindItems runs, because bindItems returns at once
        // while rows is null.
        rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { content.addView(it) }
        bindItems()
        return ScrollView(context).apply {
            setBackgroundResource(R.color.framework__surface)
            // A clickable root consumes touches on its empty area, so they don't reach views
            // behind the picker.
            isClickable = true
            addView(content)
        }
    }

    /** Shows the entries anew, e.g. after they were loaded. */
    protected fun bindItems() {
        // Before onCreateView there is no container yet, so an early call does nothing and the
        // rows are built from items when the view is created.
        val rows = rows ?: return
        rows.removeAllViews()
        for (item in items) {
            rows.addView(CheckBox(rows.context).apply {
                text = item.title
                // The check state is set before the listener is attached, so binding a row does
                // not fire onItemChecked.
                isChecked = item.isSelected
                setPadding(16, 24, 16, 24)
                setOnCheckedChangeListener { _, checked -> onItemChecked(item, checked) }
            })
        }
    }

    private fun onItemChecked(item: PickerModels.Item, checked: Boolean) {
        item.isSelected = checked
        // Only a tick clears the others in single choice; unticking the chosen entry leaves none
        // selected.
        if (checked && arguments?.getBoolean(ARG_SINGLE_CHOICE) == true) {
            items.filter { it !== item && it.isSelected }.forEach { it.isSelected = false }
            // The other CheckBoxes still show their old ticks, so all rows are rebuilt from the
            // updated flags.
            bindItems()
        }
        // Example: with A selected and single choice, ticking B clears A and reports (B, true,
        // [B]).
        onSelectionChanged(item, checked, items.filter { it.isSelected })
    }

    /**
     * Subclasses can override this to react first or instead; the default only forwards to the
     * listener, and reports nothing while it is null.
     */
    protected open fun onSelectionChanged(item: PickerModels.Item, selected: Boolean, allSelected: List<PickerModels.Item>) {
        listener?.onPickerItemSelectionChanged(this, item, selected, allSelected)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copied into an ArrayList because the Bundle needs a Serializable value; the Item objects
        // are serialized along with their isSelected flags.
        outState.putSerializable(ARG_ITEMS, ArrayList(items))
    }

    companion object {
        private const val ARG_ITEMS = "picker_items"
        private const val ARG_SINGLE_CHOICE = "picker_single_choice"
        private const val ARG_SHOW_SEARCH = "picker_show_search"
        private const val ARG_TITLE = "picker_title"

        /** The arguments of a picker, for subclasses that load their entries themselves. */
        @JvmStatic
        fun pickerArguments(items: List<PickerModels.Item>, singleChoice: Boolean, showSearch: Boolean, title: String? = null): Bundle =
            Bundle().apply {
                // Uses the same key as onSaveInstanceState, so onCreate reads either bundle the
                // same way.
                putSerializable(ARG_ITEMS, ArrayList(items))
                putBoolean(ARG_SINGLE_CHOICE, singleChoice)
                putBoolean(ARG_SHOW_SEARCH, showSearch)
                putString(ARG_TITLE, title)
            }

        @JvmStatic
        fun newInstance(items: List<PickerModels.Item>, singleChoice: Boolean, showSearch: Boolean): PickerFragment =
            PickerFragment().apply { arguments = pickerArguments(items, singleChoice, showSearch) }
    }
}
