/*
 * Builder writes its options into the picker's arguments, and onCreate reads them back, loads the
 * chosen tree from the routing API and turns it into picker items only once the answer arrives.
 * The tree is flattened into one list that keeps the tree's order and backs both the shown items
 * and the mapping of a selection back to categories. Until the tree has loaded, that list is
 * empty, so a selection change reports no categories.
 */
package app.categories

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.repository.CategoryRepository
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.PickerFragment
import com.zendelix.showcase.framework.PickerModels

/**
 * Picks categories of a tree from the API server; each change goes to the listener with all
 * categories now chosen. With "all" the tree's own top category is offered first.
 */
class CategoryPickerDialog : PickerFragment() {

    interface Listener {
        fun onActivitiesSelected(activities: List<CategoryTree>)
    }

    @BaseFragment.InjectListener
    private var listener: Listener? = null

    /**
     * The flattened tree in display order, each picker item tagged with its category's id; empty
     * until the tree arrives.
     */
    private var categories: List<CategoryTree> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        val selected = args.getStringArrayList(ARG_SELECTED_TITLES).orEmpty()
        // The tree type is stored by enum name, so the fragment needs ARG_TREE_TYPE, which
        // Builder.build always writes.
        OAX(requireContext()).routing().loadTree(CategoryRepository.TreeType.valueOf(args.getString(ARG_TREE_TYPE)!!).ooiType).async { tree ->
            if (tree != null) {
                // Example: a tree A with children B (which has child C) and D gives [A, B, C, D]
                // with "all" and [B, C, D] without it.
                categories = (if (args.getBoolean(ARG_SHOW_ALL)) listOf(tree) else emptyList()) + tree.descendants()
                // An untitled category shows its id. Preselection matches on titles, so every
                // category whose title is in the list starts selected.
                items = categories.map { PickerModels.Item(it.title ?: it.id, it.id, null, -1, null).apply { isSelected = it.title in selected } }
                bindItems()
            }
        }
    }

    /**
     * Depth-first: each child comes before its own children, and those before the next sibling.
     */
    private fun CategoryTree.descendants(): List<CategoryTree> = categories.orEmpty().flatMap { listOf(it) + it.descendants() }

    override fun onSelectionChanged(item: PickerModels.Item, selected: Boolean, allSelected: List<PickerModels.Item>) {
        // Filtering the flattened list keeps tree order, not the order in which items were tapped;
        // items are matched by their id tag.
        listener?.onActivitiesSelected(categories.filter { category -> allSelected.any { it.tag == category.id } })
    }

    /**
     * By default: routing tour tree, single choice, no search, no "all" entry and nothing
     * preselected.
     */
    class Builder internal constructor() {
        private var treeType = CategoryRepository.TreeType.ROUTING_TOUR_TREE
        private var title: String? = null
        private var multiSelect = false
        private var showSearch = false
        private var showAll = false
        private var selectedTitles: List<String?> = emptyList()

        fun treeType(treeType: CategoryRepository.TreeType) = apply { this.treeType = treeType }
        fun title(title: String) = apply { this.title = title }
        fun multiSelect(multiSelect: Boolean) = apply { this.multiSelect = multiSelect }
        fun showSearch(showSearch: Boolean) = apply { this.showSearch = showSearch }
        fun showAll(showAll: Boolean) = apply { this.showAll = showAll }
        fun selectedTitles(titles: List<String?>) = apply { selectedTitles = titles }

        fun build(): Fragment = CategoryPickerDialog().apply {
            // Single choice is the opposite of multiSelect; the item list starts empty because
            // onCreate fills it after loading.
            arguments = pickerArguments(emptyList(), !multiSelect, showSearch, title).apply {
                putString(ARG_TREE_TYPE, treeType.name)
                putBoolean(ARG_SHOW_ALL, showAll)
                putStringArrayList(ARG_SELECTED_TITLES, ArrayList(selectedTitles))
            }
        }
    }

    companion object {
        private const val ARG_TREE_TYPE = "tree_type"
        private const val ARG_SHOW_ALL = "show_all"
        private const val ARG_SELECTED_TITLES = "selected_titles"

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
