package com.zendelix.sdk.api.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import okhttp3.Request

/**
 * The community (account) API.
 */
public class CommunityX internal constructor(private val sdk: OAX) {

    /**
     * Asks the server for the page that merges a ViewRanger account (by its merge token) into an
     * account here; yields the page's URL.
     */
    public fun getViewrangerMergeUrl(
        createAccount: Boolean,
        token: String,
        singleSignOn: Boolean,
        providers: Collection<SingleSignOnProvider>
    ): BaseRequest<String> {
        val request = ApiRequest<ObjectNode>(
            sdk,
            {
                val url = sdk.configuration.apiServer.url("community/viewranger/merge")
                    .addQueryParameter("token", token)
                    .addQueryParameter("createAccount", createAccount.toString())
                if (singleSignOn && providers.isNotEmpty()) {
                    url.addQueryParameter("sso", providers.joinToString(",") { it.mRawValue })
                }
                Request.Builder().url(url.build()).build()
            },
            ApiRequest.typeOf(ObjectNode::class.java),
            ApiRequest.noCache()
        )
        return object : BaseRequest<String>() {
            override fun execute(): String? = request.execute()?.path("url")?.textValue()
        }
    }
}
