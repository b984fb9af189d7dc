package com.zendelix.sdk.api.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.sync.UserContentRepository
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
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

    /** The logged-in user's content of the kind (of every kind for null). */
    public fun userContents(type: OoiType?): UserContentRepository = UserContentRepository(sdk, type)

    /** A user's public profile; null when the server has no such user. */
    public fun loadUser(id: String): BaseRequest<User> = get("community/users", id, User::class.java)

    /** The link under which the content of the id is shared; null when the server has no such content. */
    public fun loadShareableObject(id: String): BaseRequest<ShareableObject> = get("community/share", id, ShareableObject::class.java)

    /** Registers a new account, to be activated from the mail the server sends; null when refused. */
    public fun register(firstName: String, lastName: String, email: String, password: String): BaseRequest<ObjectNode> =
        post("community/user/register", mapOf("firstName" to firstName, "lastName" to lastName, "email" to email, "password" to password))

    /** Sets the password of the account that the reset link's token stands for; null when refused. */
    public fun resetPassword(token: String, password: String): BaseRequest<ObjectNode> =
        post("community/user/password", mapOf("token" to token, "password" to password))

    /** The object of the id below the path. */
    private fun <T> get(path: String, id: String, type: Class<T>): BaseRequest<T> =
        ApiRequest<T>(
            sdk,
            { Request.Builder().url(sdk.configuration.apiServer.url(path).addPathSegment(id).build()).build() },
            ApiRequest.typeOf(type),
            ApiRequest.noCache()
        ).also { it.owner = sdk }

    private fun post(path: String, body: Map<String, String>): BaseRequest<ObjectNode> =
        ApiRequest<ObjectNode>(
            sdk,
            { Request.Builder().url(sdk.configuration.apiServer.url(path).build()).post(ApiRequest.json(body)).build() },
            ApiRequest.typeOf(ObjectNode::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }
}
