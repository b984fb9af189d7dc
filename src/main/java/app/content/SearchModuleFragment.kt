package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R
import search.QueryArguments

/**
 * The search section over the map: the content that its query arguments select.
 */
class SearchModuleFragment : ModuleFragment() {

    /** The map to show results on, when the caller had one at hand. */
    var mapInteraction: MapBoxFragment.MapInteraction? = null
        private set

    override fun getModuleTitle(): CharSequence = getString(NavigationR.string.menu_search)

    /** Only a panel with the query: the map stays visible below it. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        super.onCreateView(inflater, container, savedInstanceState)?.apply {
            background = null
            findViewById<View>(R.id.module_content).apply {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                setBackgroundResource(R.color.framework__surface)
            }
        }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val query = QueryArguments.fromBundle(arguments?.getBundle(ARG_QUERY))
        val types = query?.types?.joinToString { it.mRawValue }
        return textView(container, if (types.isNullOrEmpty()) getString(R.string.search__all) else getString(R.string.search__types, types))
    }

    companion object {
        private const val ARG_QUERY = "query"

        @JvmStatic
        fun newInstance(mapInteraction: MapBoxFragment.MapInteraction?): SearchModuleFragment =
            SearchModuleFragment().apply { this.mapInteraction = mapInteraction }

        @JvmStatic
        fun newInstanceWithArguments(mapInteraction: MapBoxFragment.MapInteraction?, query: QueryArguments.Builder): SearchModuleFragment =
            newInstance(mapInteraction).apply {
                arguments = Bundle().apply { putBundle(ARG_QUERY, query.build().toBundle()) }
            }
    }
}
