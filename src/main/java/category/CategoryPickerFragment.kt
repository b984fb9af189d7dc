/*
 * Shows a category tree as an indented, scrollable list of text rows and reports a tapped category
 * to the parent fragment. The Builder packs the title, the selected ids and the two options into
 * the arguments, which render reads again on every pass. The tree comes through setCategoryTree,
 * before or after the view exists: render draws only when the list is there, and onCreateView
 * renders once more, so either order shows the tree.
 */
package category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R
import ui.ViewUtils
import utils.DimensionUtils

/**
 * Picks a category of a category tree, the selected ones marked; the choice goes to the parent as
 * [Listener].
 */
class CategoryPickerFragment : BaseFragment() {

    interface Listener {
        fun onCategoriesSelected(selectedCategories: List<CategoryTree>)
    }

    class Builder internal constructor() {
        private val args = Bundle()

        fun title(title: String) = apply { args.putString("title", title) }
        fun selectedIds(ids: Set<String>) = apply { args.putStringArrayList("selected", ArrayList(ids)) }

        /** [includeParents]: categories with sub-categories may be chosen too; [singleChoice]: the first choice closes the picker. */
        fun options(includeParents: Boolean, singleChoice: Boolean) = apply {
            args.putBoolean("parents", includeParents)
            args.putBoolean("single", singleChoice)
        }

        fun build(): CategoryPickerFragment = CategoryPickerFragment().also { it.arguments = args }
    }

    private var tree: CategoryTree? = null
    /**
     * Null until the view is built and again after it is destroyed; render does nothing while it
     * is null.
     */
    private var list: LinearLayout? = null

    fun setCategoryTree(tree: CategoryTree) {
        this.tree = tree
        render()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ViewUtils.createPanel(inflater.context, requireArguments().getString("title")) { parentFragmentManager.popBackStack() }.apply {
            addView(ScrollView(context).apply { addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { list = it }) })
            render()
        }

    override fun onDestroyView() {
        list = null
        super.onDestroyView()
    }

    private fun render() {
        val rows = list ?: return
        rows.removeAllViews()
        val args = requireArguments()
        val padding = DimensionUtils.dpToPx(rows.context, 16f)
        fun add(category: CategoryTree, depth: Int) {
            // A leaf always gets a row; a category with sub-categories gets one only when parents
            // may be chosen, but its children are walked either way.
            if (category.categories.isNullOrEmpty() || args.getBoolean("parents")) rows.addView(TextView(rows.context).apply {
                text = category.title
                // The indent grows one padding step per depth: with 16 dp of padding, a depth 0
                // row starts at 16 dp and a depth 2 row at 48 dp.
                setPadding(padding * (depth + 1), padding / 2, padding, padding / 2)
                if (category.id in args.getStringArrayList("selected").orEmpty()) setBackgroundResource(R.color.framework__selected_row)
                setOnClickListener {
                    (parentFragment as? Listener)?.onCategoriesSelected(listOf(category))
                    // Without single choice the picker stays open, and each tap is reported on its
                    // own as a one-item list.
                    if (args.getBoolean("single")) parentFragmentManager.popBackStack()
                }
            })
            category.categories?.forEach { add(it, depth + 1) }
        }
        tree?.categories?.forEach { add(it, 0) }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
