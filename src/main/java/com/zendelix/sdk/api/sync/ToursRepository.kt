package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * The user's own tours: those planned in the app carry the label "plan".
 */
public class ToursRepository internal constructor(sdk: OAX) : OoiRepository<Tour>(sdk, Type.TOURS, Tour::class.java) {

    /** How many of the tours (of [ids] only, when given) the query selects by their labels. */
    public fun loadTourCount(query: ToursRepositoryQuery, ids: Collection<String>?): BaseRequest<Int> = count { id, data ->
        (ids == null || id in ids) && query.selects(data)
    }

    /** The snippets of the tours that the query selects by their labels. */
    public fun loadTourSnippets(query: ToursRepositoryQuery): BaseRequest<List<OoiSnippet>> = loadSnippets { _, data -> query.selects(data) }

    private fun ToursRepositoryQuery.selects(data: JsonNode): Boolean {
        val tourLabels = data.path("labels").map { it.asText() }.toSet()
        return tourLabels.containsAll(labels.map { it.mRawValue }) && withoutLabels.none { it.mRawValue in tourLabels }
    }
}
