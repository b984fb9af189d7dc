package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R
import search.QueryArguments

/**
 * A list of content objects, given by their ids.
 */
class OoiListFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = super.getModuleTitle() ?: getString(R.string.ooi_list__title)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val ids = QueryArguments.fromBundle(arguments?.getBundle(ARG_QUERY))?.ids.orEmpty()
        return textView(container, ids.joinToString("\n"))
    }

    companion object {
        private const val ARG_QUERY = "query"

        fun newInstance(title: String?, query: QueryArguments.Builder): OoiListFragment = OoiListFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putBundle(ARG_QUERY, query.build().toBundle())
            }
        }
    }
}
