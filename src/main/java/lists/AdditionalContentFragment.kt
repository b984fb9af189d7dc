/*
 * Lists a basket's items as tappable text rows in a scroll view that is built in code. The basket
 * id reaches the fragment through the arguments set by Builder. load() asks the repository for the
 * basket's items asynchronously, and show() rebuilds the rows when they arrive. Loading runs when
 * the view is created and again each time the fragment is shown after being hidden. A tap opens
 * the item's details through the parent ContentFragment's listener.
 */
package lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.content.OoiDetailsFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * The content of a basket as a list of titles, loaded anew each time it is shown; a tap opens
 * the details.
 */
class AdditionalContentFragment : Fragment() {

    /**
     * Held only while the view exists and cleared in onDestroyView, so a result that arrives after
     * that is dropped in show().
     */
    private var list: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply {
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { list = it })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        list = null
    }

    private fun load() {
        // Without a basket id nothing loads and the list keeps its current rows.
        val basketId = arguments?.getString(ARG_BASKET_ID) ?: return
        // A null result is shown as an empty basket.
        RepositoryManager.instance(requireContext()).baskets.loadItems(basketId).async { items -> show(items.orEmpty()) }
    }

    private fun show(items: List<OoiSnippet>) {
        val list = list ?: return
        // Removes the rows of any earlier load, so repeated loads replace the rows rather than
        // append to them.
        list.removeAllViews()
        if (items.isEmpty()) {
            list.addView(row(getString(R.string.basket_empty)))
        }
        // A row shows the item's title, or its id when it has no title.
        items.forEach { item ->
            list.addView(row(item.title ?: item.id).apply { setOnClickListener { open(item) } })
        }
    }

    private fun row(text: String) = TextView(requireContext()).apply {
        val padding = DimensionUtils.dpToPx(context, 16f)
        setPadding(padding, padding, padding, padding)
        this.text = text
    }

    /**
     * Does nothing unless the parent is a ContentFragment with a listener set.
     */
    private fun open(item: OoiSnippet) {
        (parentFragment as? ContentFragment)?.contentListener
            ?.openFragment(OoiDetailsFragment.newInstance(item.id, item.title, item.type, item, null, null), null)
    }

    class Builder internal constructor() {
        private var basketId: String? = null

        fun basketId(basketId: String): Builder = apply { this.basketId = basketId }

        /**
         * A build without basketId stores a null id, which load() treats as nothing to load.
         */
        fun build(): AdditionalContentFragment = AdditionalContentFragment().apply {
            arguments = Bundle().apply { putString(ARG_BASKET_ID, basketId) }
        }
    }

    companion object {
        private const val ARG_BASKET_ID = "basket_id"

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
