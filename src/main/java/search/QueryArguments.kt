package search

import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.search.SearchType

/**
 * What a search or list screen shows: given ids, or the content a filter (kinds and a text) selects.
 */
class QueryArguments private constructor(val ids: List<String>?, val types: Set<SearchType>?, val text: String?) {

    fun toBundle(): Bundle = Bundle().apply {
        ids?.let { putStringArrayList(KEY_IDS, ArrayList(it)) }
        types?.let { putStringArrayList(KEY_TYPES, ArrayList(it.map { type -> type.mRawValue })) }
        putString(KEY_TEXT, text)
    }

    /** The same arguments searching for this text. */
    fun withText(text: String?): QueryArguments = QueryArguments(ids, types, text)

    /** The snippets these arguments select: the given ids in their order, or the search's hits. */
    fun request(sdk: OAX): BaseRequest<List<OoiSnippet>> = ids?.let { sdk.contents().loadSnippets(it) }
        ?: sdk.contents().search(SearchQuery.builder().types(types.orEmpty()).query(text).build()!!)

    class Builder internal constructor() {
        private var ids: List<String>? = null
        private var filterQuery: FilterQueryX? = null

        fun ids(ids: List<String>): Builder = apply { this.ids = ids }

        fun filterQuery(filterQuery: FilterQueryX): Builder = apply { this.filterQuery = filterQuery }

        fun build(): QueryArguments = QueryArguments(ids, filterQuery?.types, null)
    }

    companion object {
        private const val KEY_IDS = "ids"
        private const val KEY_TYPES = "types"
        private const val KEY_TEXT = "text"

        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        fun fromBundle(bundle: Bundle?): QueryArguments? = bundle?.let {
            QueryArguments(
                it.getStringArrayList(KEY_IDS),
                it.getStringArrayList(KEY_TYPES)?.mapNotNull { type -> SearchType.from(type) }?.toSet(),
                it.getString(KEY_TEXT)
            )
        }
    }
}
