package search

import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.SearchType

/**
 * What a search or list screen shows: given ids, the content a filter (kinds and a text) selects,
 * or the logged-in user's own content of a kind (every kind without one), with or without a label.
 */
class QueryArguments private constructor(
    val ids: List<String>?,
    val types: Set<SearchType>?,
    val text: String?,
    val userContent: UserContent? = null
) {

    /** The user's own content of the kind; with a label, only that having it (or lacking it, without withLabel). */
    class UserContent(val type: OoiType?, val label: Label?, val withLabel: Boolean) {

        /** Their snippets from where my page counts them: tracks, tours and images on the device, the rest on the server. */
        fun request(sdk: OAX): BaseRequest<List<OoiSnippet>> = RepositoryManager.instance(sdk.context).let { repositories ->
            when (type) {
                OoiType.TRACK -> repositories.tracks.loadSnippets()
                OoiType.IMAGE -> repositories.images.loadSnippets()
                OoiType.TOUR -> repositories.tours.loadTourSnippets(ToursRepositoryQuery.builder().apply {
                    label?.let { if (withLabel) havingLabel(it) else notHavingLabel(it) }
                }.build())
                else -> sdk.communityX().userContents(type).loadSnippets(label, withLabel)
            }
        }
    }

    fun toBundle(): Bundle = Bundle().apply {
        ids?.let { putStringArrayList(KEY_IDS, ArrayList(it)) }
        types?.let { putStringArrayList(KEY_TYPES, ArrayList(it.map { type -> type.mRawValue })) }
        putString(KEY_TEXT, text)
        userContent?.let {
            putBoolean(KEY_USER_CONTENT, true)
            putString(KEY_USER_TYPE, it.type?.mRawValue)
            putString(KEY_USER_LABEL, it.label?.mRawValue)
            putBoolean(KEY_USER_WITH_LABEL, it.withLabel)
        }
    }

    /** The same arguments searching for this text. */
    fun withText(text: String?): QueryArguments = QueryArguments(ids, types, text, userContent)

    /** The snippets these arguments select: the user's content, the given ids in their order, or the search's hits. */
    fun request(sdk: OAX): BaseRequest<List<OoiSnippet>> = userContent?.request(sdk)
        ?: ids?.let { sdk.contents().loadSnippets(it) }
        ?: sdk.contents().search(SearchQuery.builder().types(types.orEmpty()).query(text).build()!!)

    class Builder internal constructor() {
        private var ids: List<String>? = null
        private var filterQuery: FilterQueryX? = null
        private var userContent: UserContent? = null

        fun ids(ids: List<String>): Builder = apply { this.ids = ids }

        fun filterQuery(filterQuery: FilterQueryX): Builder = apply { this.filterQuery = filterQuery }

        fun userContent(type: OoiType?, label: Label? = null, withLabel: Boolean = true): Builder =
            apply { userContent = UserContent(type, label, withLabel) }

        fun build(): QueryArguments = QueryArguments(ids, filterQuery?.types, null, userContent)
    }

    companion object {
        private const val KEY_IDS = "ids"
        private const val KEY_TYPES = "types"
        private const val KEY_TEXT = "text"
        private const val KEY_USER_CONTENT = "user_content"
        private const val KEY_USER_TYPE = "user_content_type"
        private const val KEY_USER_LABEL = "user_content_label"
        private const val KEY_USER_WITH_LABEL = "user_content_with_label"

        @JvmStatic
        fun builder(): Builder = Builder()

        @JvmStatic
        fun fromBundle(bundle: Bundle?): QueryArguments? = bundle?.let {
            QueryArguments(
                it.getStringArrayList(KEY_IDS),
                it.getStringArrayList(KEY_TYPES)?.mapNotNull { type -> SearchType.from(type) }?.toSet(),
                it.getString(KEY_TEXT),
                if (it.getBoolean(KEY_USER_CONTENT)) {
                    UserContent(OoiType.from(it.getString(KEY_USER_TYPE)), Label.from(it.getString(KEY_USER_LABEL)), it.getBoolean(KEY_USER_WITH_LABEL))
                } else null
            )
        }
    }
}
