package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.ResultListener
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * One API call: the request is sent through [httpClient] carrying this operation as its untyped tag
 * and [cachingOptions] as its typed tag, which is how [CachingInterceptor] finds them; a successful
 * body is turned into the result by [objectParser], kept in the options' object cache and handed to
 * [requestDelegate].
 */
internal class RequestOperation<T>(
    val httpClient: OkHttpClient,
    val requestDelegate: ResultListener<T?>?,
    val request: Request,
    val cachingOptions: CachingOptions,
    val objectParser: (ResponseBody) -> T?
) {

    /** Blocks until the call has finished; null when it failed. */
    fun execute(): T? {
        val taggedRequest = request.newBuilder()
            .tag(this)
            .tag(CachingOptions::class.java, cachingOptions)
            .build()
        val result = try {
            httpClient.newCall(taggedRequest).execute().use { response ->
                if (response.isSuccessful) response.body?.let(objectParser) else null
            }
        } catch (e: IOException) {
            null
        }
        if (result != null) {
            cachingOptions.objectCache?.put(request.url.toString(), result)
        }
        requestDelegate?.onResult(result)
        return result
    }
}
