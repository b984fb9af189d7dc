/*
 * A list view that loads itself. load() stores the query, cancels any running request on its own
 * SDK instance, clears the rows and sets busy. When the answer comes, it fills rows or shows a
 * message. Reload repeats the last query, and leaving the window cancels the request.
 */
package app.content

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.thueringerwald.R
import search.QueryArguments
import utils.DimensionUtils

/**
 * The content that query arguments select, as a list of titles below the loading state; a tap on
 * an item opens its details.
 */
class OoiResultsView(context: Context) : LinearLayout(context) {

    /**
     * Each view has its own SDK instance, and both load and detach cancel its requests.
     */
    private val sdk = OAX(context)
    private val loadingState = LoadingStateView(context)
    private val items = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Holds the last query. It is null until the first load, and until then reload does nothing.
     */
    private var query: QueryArguments? = null

    init {
        orientation = VERTICAL
        addView(loadingState)
        addView(items)
        loadingState.setOnReloadClickListener { query?.let(::load) }
    }

    fun load(query: QueryArguments) {
        this.query = query
        sdk.cancel()
        // Rows of the previous query are removed before the new request starts.
        items.removeAllViews()
        loadingState.state = LoadingStateView.State.BUSY
        query.request(sdk).async { snippets ->
            when {
                // A null answer means the request failed, and an empty list means no results. Each
                // case gets its own message and state.
                snippets == null -> show(LoadingStateView.State.ERRONEOUS_MESSAGE, R.string.no_server_connect)
                snippets.isEmpty() -> show(LoadingStateView.State.IDLE_MESSAGE, R.string.ooi_list__empty)
                else -> {
                    loadingState.state = LoadingStateView.State.IDLE
                    snippets.forEach { items.addView(row(it)) }
                }
            }
        }
    }

    private fun show(state: LoadingStateView.State, message: Int) {
        loadingState.setMessage(context.getString(message))
        loadingState.state = state
    }

    private fun row(snippet: OoiSnippet) = TextView(context).apply {
        val padding = DimensionUtils.dpToPx(context, 16f)
        setPadding(padding, padding / 2, padding, padding / 2)
        setTextColor(ContextCompat.getColor(context, R.color.framework__text))
        // Nulls are dropped before joining. For example, a title with no category shows just the
        // title on one line.
        text = listOfNotNull(snippet.title, snippet.category?.title).joinToString("\n")
        // Opening details needs the context to be a ContentListener. Otherwise the tap does
        // nothing.
        setOnClickListener {
            (context as? ContentFragment.ContentListener)?.openFragment(
                OoiDetailsFragment.newInstance(snippet.id, snippet.title, snippet.type, snippet, null, null), null
            )
        }
    }

    override fun onDetachedFromWindow() {
        // Any pending request is cancelled when the view leaves the window.
        sdk.cancel()
        super.onDetachedFromWindow()
    }
}
