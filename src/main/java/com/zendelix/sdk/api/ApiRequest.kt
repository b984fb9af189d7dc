package com.zendelix.sdk.api

import com.fasterxml.jackson.databind.JavaType
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestOperation
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * One call of the API server through the SDK's HTTP client; the JSON answer is read as [type].
 */
internal class ApiRequest<T>(
    private val sdk: OABase,
    private val request: () -> Request?,
    private val type: JavaType,
    private val cachingOptions: CachingOptions = CachingOptions.builder().build()
) : BaseRequest<T>() {

    override fun execute(): T? {
        // No request means there is nothing to ask (e.g. nobody is logged in).
        val request = request() ?: return null
        return RequestOperation<T>(sdk.httpClient, null, request, cachingOptions, ::parse).execute()
    }

    private fun parse(body: ResponseBody): T? = ObjectMappers.getSharedMapper().readValue(body.charStream(), type)

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        fun json(value: Any): RequestBody = ObjectMappers.getSharedMapper().writeValueAsString(value).toRequestBody(JSON)

        fun <T> typeOf(type: Class<T>): JavaType = ObjectMappers.getSharedMapper().typeFactory.constructType(type)

        fun noCache(): CachingOptions = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()
    }
}

/** A request to the API server as the logged-in user (Basic authorization); null while nobody is logged in. */
internal fun OABase.userRequest(url: HttpUrl, build: Request.Builder.() -> Unit = {}): Request? {
    val credentials = OABase.storedCredentials(context) ?: return null
    return Request.Builder().url(url).header("Authorization", HeaderHelper.authorizationHeaderValue(credentials, null)!!).apply(build).build()
}
