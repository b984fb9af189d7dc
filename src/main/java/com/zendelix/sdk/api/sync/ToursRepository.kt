package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.verbose.Tour

/**
 * The user's own tours: those planned in the app carry the label "plan".
 */
public class ToursRepository internal constructor(sdk: OAX) : OoiRepository<Tour>(sdk, Type.TOURS, Tour::class.java) {

    /** How many of the tours (of [ids] only, when given) the query selects by their labels. */
    public fun loadTourCount(query: ToursRepositoryQuery, ids: Collection<String>?): BaseRequest<Int> = count { id, data ->
        val labels = data.path("labels").map { it.asText() }.toSet()
        (ids == null || id in ids) &&
            labels.containsAll(query.labels.map { it.mRawValue }) &&
            query.withoutLabels.none { it.mRawValue in labels }
    }
}
