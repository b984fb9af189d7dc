/*
 * Lists content saved for offline use. Only the map type gets a real list; every other type shows
 * one fixed text that names tours. For maps, an empty scrolling column is built first. The
 * app-wide offline maps LiveData is then observed, and the column is rebuilt from scratch on each
 * change. Each row is bound with the detail screen's bind method, without download state, and a
 * tap opens that map's details.
 */
package app.content

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import app.livedata.OfflineMapsLiveData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.offline.OfflineContent
import com.zendelix.thueringerwald.R

/**
 * The content saved for offline use, of one type. Maps: the user's offline maps, each with a
 * snapshot of its area; a tap opens its details.
 */
class OfflineModuleFragment : ModuleFragment() {

    /**
     * Read from the arguments on every access. It is MAP when the argument is missing, and valueOf
     * throws on an unknown name.
     */
    private val contentType: OfflineContent.ContentType
        get() = OfflineContent.ContentType.valueOf(requireArguments().getString(ARG_CONTENT_TYPE, OfflineContent.ContentType.MAP.name))

    /**
     * Set only for maps. It is cleared in onDestroyView so the destroyed view is not held, and
     * show() then does nothing.
     */
    private var list: LinearLayout? = null

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        if (contentType != OfflineContent.ContentType.MAP) {
            // Non-map types return before any list exists, so show() is never reached for them.
            return textView(container, getString(R.string.offline__text, getString(R.string.offline__tours)))
        }
        return ScrollView(container.context).apply {
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { list = it })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (contentType == OfflineContent.ContentType.MAP) {
            // A null value is shown as an empty list, which brings up the empty text.
            OfflineMapsLiveData.getInstance(requireActivity().application).observe(viewLifecycleOwner) { show(it?.snippets.orEmpty()) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        list = null
    }

    private fun show(snippets: List<OoiSnippet>) {
        val list = list ?: return
        // Every update clears the rows first, so repeated updates never pile up duplicate rows.
        list.removeAllViews()
        if (snippets.isEmpty()) {
            list.addView(textView(list, getString(R.string.offline_maps__empty)))
        }
        for (snippet in snippets) {
            // Snippets without offline map data are skipped.
            val data = (snippet as? OtherSnippet)?.data as? OfflineMapSnippetData ?: continue
            val row = layoutInflater.inflate(R.layout.offline_map_item, list, false)
            // With a null download state, rows can only read downloaded or not downloaded.
            OfflineMapDetailFragment.bind(this, row, snippet, data, null)
            // The detail screen is opened through the content listener, and a tap does nothing
            // when there is none.
            row.setOnClickListener { contentListener?.openFragment(OfflineMapDetailFragment.newInstance(snippet), null) }
            list.addView(row)
        }
    }

    companion object {
        private const val ARG_CONTENT_TYPE = "content_type"

        @JvmStatic
        fun newInstance(context: Context, contentType: OfflineContent.ContentType): OfflineModuleFragment =
            OfflineModuleFragment().apply {
                arguments = Bundle().apply {
                    // The title is resolved from resources now and stored as text.
                    putString("module_title", context.getString(R.string.offline__title))
                    putString(ARG_CONTENT_TYPE, contentType.name)
                }
            }
    }
}
