package search

import android.os.Bundle
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.search.SearchType

/**
 * What a search or list screen shows: given ids, or the content a filter selects.
 */
class QueryArguments private constructor(val ids: List<String>?, val types: Set<SearchType>?) {

    fun toBundle(): Bundle = Bundle().apply {
        ids?.let { putStringArrayList(KEY_IDS, ArrayList(it)) }
        types?.let { putStringArrayList(KEY_TYPES, ArrayList(it.map { type -> type.mRawValue })) }
    }

    class Builder internal constructor() {
        private var ids: List<String>? = null
        private var filterQuery: FilterQueryX? = null

        fun ids(ids: List<String>): Builder = apply { this.ids = ids }

        fun filterQuery(filterQuery: FilterQueryX): Builder = apply { this.filterQuery = filterQuery }

        fun build(): QueryArguments = QueryArguments(ids, filterQuery?.types)
    }

    companion object {
        private const val KEY_IDS = "ids"
        private const val KEY_TYPES = "types"

        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        fun fromBundle(bundle: Bundle?): QueryArguments? = bundle?.let {
            QueryArguments(
                it.getStringArrayList(KEY_IDS),
                it.getStringArrayList(KEY_TYPES)?.mapNotNull { type -> SearchType.from(type) }?.toSet()
            )
        }
    }
}
