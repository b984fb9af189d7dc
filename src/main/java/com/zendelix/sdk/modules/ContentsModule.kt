package com.zendelix.sdk.modules

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Content objects by id.
 */
public class ContentsModule internal constructor(
    private val sdk: OAX,
    private val extraQueryParameters: Map<String, Any> = emptyMap()
) {

    /** The same module sending these parameters with each request as well. */
    internal fun withQueryParameters(parameters: Map<String, Any>): ContentsModule =
        ContentsModule(sdk, extraQueryParameters + parameters)

    /** The full object; null when the server has none of that id. */
    public fun loadOoi(id: String): BaseRequest<OoiDetailed> =
        ApiRequest<JsonNode>(
            sdk,
            {
                val url = sdk.configuration.apiServer.url("oois/$id")
                extraQueryParameters.forEach { (name, value) -> url.addQueryParameter(name, value.toString()) }
                Request.Builder().url(url.build()).build()
            },
            ApiRequest.typeOf(JsonNode::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }.transform { answer ->
            ObjectMappers.getSharedMapper().treeToValue(answer.path("items").path(0), OoiDetailed::class.java)
        }
}
