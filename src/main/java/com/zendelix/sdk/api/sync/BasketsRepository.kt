package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.items
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * The user's baskets: lists of content kept on the API server.
 */
public class BasketsRepository internal constructor(private val sdk: OAX) {

    public enum class BasketId(@JvmField public val localId: String) {
        /** The content whose details the user opened, the latest first. */
        RECENTLY_VIEWED("recentlyViewed")
    }

    /** How many lists the user keeps. */
    public val countRequest: BaseRequest<Int>
        get() = UserContentRepository(sdk, OoiType.BASKET).countRequest

    /** The snippets of the basket's content, in the basket's order. */
    public fun loadItems(basketId: String): BaseRequest<List<OoiSnippet>> =
        ApiRequest<JsonNode>(
            sdk,
            { Request.Builder().url(sdk.configuration.apiServer.url("baskets/$basketId").build()).build() },
            ApiRequest.typeOf(JsonNode::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }.transform { answer ->
            answer.items(OoiSnippet::class.java)
        }
}
