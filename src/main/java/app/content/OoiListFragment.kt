package app.content

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R
import search.QueryArguments

/**
 * A list of content objects: the ones whose ids it was given, in that order, or the ones its
 * filter selects. As a section's screen it gets them in the section's intent data.
 */
class OoiListFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = super.getModuleTitle() ?: getString(R.string.ooi_list__title)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val args = arguments
        val query = QueryArguments.fromBundle(args?.getBundle(ARG_QUERY) ?: args?.getBundle("intent_data")?.getBundle(ARG_QUERY))
            ?: QueryArguments.builder().ids(emptyList()).build()
        return listView(container.context, query)
    }

    companion object {
        private const val ARG_QUERY = "query"

        /** The list of what the query selects, scrolling. */
        fun listView(context: Context, query: QueryArguments): View =
            ScrollView(context).apply { addView(OoiResultsView(context).apply { load(query) }) }

        fun newInstance(title: String?, query: QueryArguments.Builder): OoiListFragment = OoiListFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putBundle(ARG_QUERY, query.build().toBundle())
            }
        }
    }
}
