package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.OABase
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Applies the [CachingOptions] attached to a request as tag.
 *
 * Depending on the [CachingOptions.Policy], the request's [CacheControl] is adjusted, stale cached
 * responses are detected, the [CachingOptions.UpdateCallback] is notified and, for
 * [CachingOptions.Policy.UPDATE_BACKGROUND], a background update of stale cached data is started.
 */
internal class CachingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // The untyped tag is the RequestOperation that sent the request; any other object there is
        // not one and is ignored.
        val requestOperation = request.tag() as? RequestOperation<*>

        val cachingOptions: CachingOptions? = if (request.cacheControl.noCache) {
            // Requests that explicitly ask for no-cache ignore the CachingOptions and are proceeded as they are.
            null
        } else {
            // Looked up by its own class, separately from the untyped RequestOperation tag.
            request.tag(CachingOptions::class.java)
        }

        var response: Response

        if (cachingOptions != null) {
            // The http call is intended to run with a CachingOption set, we need to tweak some things
            when (cachingOptions.policy) {
                CachingOptions.Policy.UPDATE -> {
                    if (OABase.LOG_HTTP_CACHING) {
                        println("Found cachingOption with UPDATE policy for request with url ${request.url}")
                    }
                    // Communicate the max-stale age to the CacheControl request-header
                    if (cachingOptions.maxStale != -1) {
                        if (OABase.LOG_HTTP_CACHING) {
                            println("cachingOption has maxStale for request with url ${request.url}")
                        }
                        // This replaces the request's whole Cache-Control header with only the
                        // max-stale directive.
                        request = request
                            .newBuilder()
                            .cacheControl(
                                CacheControl.Builder()
                                    .maxStale(cachingOptions.maxStale, TimeUnit.SECONDS)
                                    .build()
                            )
                            .build()
                    } else {
                        if (OABase.LOG_HTTP_CACHING) {
                            println("cachingOption has no maxStale for request with url ${request.url}")
                        }
                    }
                    // Proceed with the request
                    response = chain.proceed(request)

                    // With maxStale -1, any age of 0 or more exceeds it, so any stale response
                    // fails when stale data is not allowed.
                    if (
                        !cachingOptions.allowStaleDataBeforeFailing &&
                        isStaleResponse(response) &&
                        cachingOptions.maxStale < getAgeInSeconds(response)
                    ) {
                        response.close()
                        throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                    }

                    cachingOptions.updateCallback?.let {
                        // networkResponse is null for a pure cache hit, so only answers that
                        // involved the network notify. A revalidated entry comes back as 200 with
                        // a 304 networkResponse, which is reported as NOT_MODIFIED.
                        if (response.isSuccessful && response.networkResponse != null) {
                            // Notify the update result, for convenience
                            notifyUpdateCallback(
                                it,
                                if (response.networkResponse!!.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                    CachingOptions.UpdateResult.NOT_MODIFIED
                                } else {
                                    CachingOptions.UpdateResult.UPDATED
                                },
                                request
                            )
                        }
                    }
                }

                CachingOptions.Policy.UPDATE_BACKGROUND -> {
                    if (OABase.LOG_HTTP_CACHING) {
                        println("Found cachingOption with UPDATE_BACKGROUND policy for request with url ${request.url}")
                    }
                    // FORCE_CACHE accepts entries of any staleness, and OkHttp answers with a 504
                    // instead of going to the network when nothing is cached, so an unsuccessful
                    // response here means there is no usable entry.
                    response = chain.proceed(
                        request
                            .newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )

                    if (!response.isSuccessful) {
                        // The data is not locally cached at all, so a background update makes no sense
                        // Execute a regular network request instead
                        if (OABase.LOG_HTTP_CACHING) {
                            println("No cached response found for request with url ${request.url}")
                        }
                        // CacheControl is untouched
                        response = chain.proceed(request)
                        // This path never checks for 304 and always reports UPDATED.
                        if (response.isSuccessful && cachingOptions.updateCallback != null) {
                            notifyUpdateCallback(
                                cachingOptions.updateCallback,
                                CachingOptions.UpdateResult.UPDATED,
                                request
                            )
                        }
                    } else if (
                        isStaleResponse(response) &&
                        cachingOptions.maxStale < getAgeInSeconds(response)
                    ) {
                        // Cached data is older than we want
                        if (cachingOptions.allowStaleDataBeforeFailing) {
                            // We want to do a background update and still return currently cached data
                            if (OABase.LOG_HTTP_CACHING) {
                                println("Cached response is stale -> requires background update for request with url ${request.url}")
                            }
                            // Without a RequestOperation tag there is nothing to replay, and the
                            // stale cached response is returned with no update.
                            requestOperation?.let { makeSilentUpdateRequest(it) }
                        } else {
                            response.close()
                            throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                        }
                    } else {
                        if (OABase.LOG_HTTP_CACHING) {
                            println("Cached response is not stale -> no background update needed for request with url ${request.url}")
                        }
                        // Otherwise nothing happens, keep going
                    }
                }

                CachingOptions.Policy.USE_CACHED_VALUE -> {
                    // This will force a cached version of the response,
                    // but triggers an error if no cached version is present.
                    response = chain.proceed(
                        request
                            .newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )
                }

                CachingOptions.Policy.DONT_CACHE -> {
                    // This will prevent OkHttp from using a cached response.
                    response = chain.proceed(
                        request
                            .newBuilder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build()
                    )
                }
            }
        } else {
            // The client hasn't demanded special caching behaviour, and all we can do here is proceed safely.
            response = chain.proceed(request)
        }

        return response
    }

    /**
     * The copy switches to UPDATE so the background call cannot start another background update,
     * and sets maxStale to -1 so no max-stale directive is sent. It keeps the updateCallback, so
     * the caller is still notified when fresh data arrives.
     */
    private fun <T> makeSilentUpdateRequest(origin: RequestOperation<T>) {
        // Same operation, but with UPDATE policy and without maxStale
        val operation = RequestOperation(
            origin.httpClient,
            origin.requestDelegate,
            origin.request,
            origin.cachingOptions.newBuilder()
                .maxStale(-1)
                .policy(CachingOptions.Policy.UPDATE)
                .build(),
            origin.objectParser
        )

        // Runs after intercept has already returned the stale response. GlobalScope ties the
        // update to no caller lifecycle, and a null result counts as failure.
        GlobalScope.launch {
            val result = withContext(Dispatchers.IO) {
                operation.execute()
            }

            if (result != null) {
                println("Background update successful for request: ${operation.request.url}")
            } else if (OABase.LOG_HTTP_CACHING) {
                println("Background update failed for request: ${origin.request.url}")
            }
        }
    }

    private fun notifyUpdateCallback(
        updateCallback: CachingOptions.UpdateCallback?,
        updateResult: CachingOptions.UpdateResult,
        request: Request
    ) {
        updateCallback?.let {
            // The callback runs later on the main dispatcher, never inside intercept, so a main
            // dispatcher must be available.
            GlobalScope.launch(Dispatchers.Main) {
                updateCallback.onUpdate(updateResult, request)
            }
        }
    }

    companion object {
        /**
         * Matches the exact URL string only, and at most one entry is evicted. Without a
         * configured cache this does nothing, and IOExceptions are printed, not rethrown.
         */
        fun removeCachedResponse(httpClient: OkHttpClient, request: Request) {
            try {
                val urlString = request.url.toString()
                val internalCache = httpClient.cache ?: return
                val iterator = internalCache.urls()
                while (iterator.hasNext()) {
                    if (iterator.next() != urlString) {
                        continue
                    }

                    iterator.remove()
                    // Can only occur once
                    return
                }
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
        }

        private fun isStaleResponse(response: Response): Boolean {
            // Warning 110 marks a stale response
            return response.headers("Warning").any {
                // Requiring "stale" as well keeps warnings that merely contain "110" from
                // counting.
                it.contains("110") && it.contains("stale")
            }
        }

        private fun getAgeInSeconds(staleResponse: Response): Long {
            // For a cached response this is when the original network response arrived, so the age
            // counts from the fetch. Integer division truncates: 90 999 ms gives 90 s.
            return (System.currentTimeMillis() - staleResponse.receivedResponseAtMillis) / 1000
        }
    }
}
