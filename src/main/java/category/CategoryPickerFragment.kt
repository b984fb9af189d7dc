package category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * Picks a category from a category tree, the selected ones marked. The choice goes to the parent
 * fragment as [Listener]; its navigation button asks the parent to close it.
 */
class CategoryPickerFragment : BaseFragment() {

    interface Listener {
        fun onCategoriesSelected(selectedCategories: List<CategoryTree>)
    }

    class Builder internal constructor() {
        private val args = Bundle()

        fun title(title: String) = apply { args.putString(ARG_TITLE, title) }
        fun selectedIds(ids: Set<String>) = apply { args.putStringArrayList(ARG_SELECTED, ArrayList(ids)) }

        /** With [includeParents] the categories that have sub-categories may be chosen too; [singleChoice] closes the picker on the first choice. */
        fun options(includeParents: Boolean, singleChoice: Boolean) = apply {
            args.putBoolean(ARG_PARENTS, includeParents)
            args.putBoolean(ARG_SINGLE, singleChoice)
        }

        fun build(): CategoryPickerFragment = CategoryPickerFragment().also { it.arguments = args }
    }

    private var tree: CategoryTree? = null
    private var list: LinearLayout? = null

    fun setCategoryTree(tree: CategoryTree) {
        this.tree = tree
        render()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        render()
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.color.framework__surface)
            isClickable = true
            addView(Toolbar(context).apply {
                title = requireArguments().getString(ARG_TITLE)
                setNavigationIcon(R.drawable.ic_navigation_back)
                setNavigationOnClickListener { parentFragmentManager.popBackStack() }
            })
            addView(ScrollView(context).apply { addView(list) })
        }
    }

    override fun onDestroyView() {
        list = null
        super.onDestroyView()
    }

    private fun render() {
        val rows = list ?: return
        rows.removeAllViews()
        val args = requireArguments()
        val selected = args.getStringArrayList(ARG_SELECTED).orEmpty()
        val padding = DimensionUtils.dpToPx(rows.context, 16f)
        fun add(category: CategoryTree, depth: Int) {
            val children = category.categories.orEmpty()
            if (children.isEmpty() || args.getBoolean(ARG_PARENTS)) {
                rows.addView(TextView(rows.context).apply {
                    text = category.title
                    setPadding(padding * (depth + 1), padding / 2, padding, padding / 2)
                    if (category.id in selected) setBackgroundResource(R.color.framework__selected_row)
                    setOnClickListener {
                        (parentFragment as? Listener)?.onCategoriesSelected(listOf(category))
                        if (args.getBoolean(ARG_SINGLE)) parentFragmentManager.popBackStack()
                    }
                })
            }
            children.forEach { add(it, depth + 1) }
        }
        tree?.categories?.forEach { add(it, 0) }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_SELECTED = "selected"
        private const val ARG_PARENTS = "parents"
        private const val ARG_SINGLE = "single"

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
