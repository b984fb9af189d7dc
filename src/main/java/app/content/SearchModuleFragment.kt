package app.content

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R
import search.QueryArguments

/**
 * The search section over the map: the content that its query arguments select (kinds of
 * content and a text), found through the API's search; the text can be changed in its field.
 */
class SearchModuleFragment : ModuleFragment() {

    /** The map to show results on, when the caller had one at hand. */
    var mapInteraction: MapBoxFragment.MapInteraction? = null
        private set

    private var query: QueryArguments? = null
    private var textField: EditText? = null
    private var results: OoiResultsView? = null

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
        val args = arguments
        query = query ?: QueryArguments.fromBundle(args?.getBundle(ARG_QUERY)) ?: fromExtras(args?.getBundle("intent_data") ?: Bundle())
        val context = container.context
        val field = EditText(context).apply {
            setHint(R.string.drawer_search_hint)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setText(query?.text)
            setOnEditorActionListener { view, _, _: KeyEvent? -> search(query!!.withText(view.text.toString())); true }
        }
        textField = field
        val list = OoiResultsView(context).also { results = it }
        search(query!!)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(ScrollView(context).apply { addView(list) })
        }
    }

    /** The show-map, open-search and assistant search actions hand their filter and text here. */
    override fun handleIntentExtras(extras: Bundle): Boolean {
        if (results == null) return false
        search(fromExtras(extras))
        textField?.setText(query?.text)
        return true
    }

    private fun search(query: QueryArguments) {
        this.query = query
        results?.load(query)
    }

    /** The filter under "query", or the text an assistant's search hands in under that key. */
    private fun fromExtras(extras: Bundle): QueryArguments =
        (QueryArguments.fromBundle(extras.getBundle(ARG_QUERY)) ?: QueryArguments.builder().build())
            .let { if (extras.get(ARG_QUERY) is String) it.withText(extras.getString(ARG_QUERY)) else it }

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
