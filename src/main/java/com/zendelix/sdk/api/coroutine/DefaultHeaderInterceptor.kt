/*
 * Rewrites each outgoing request to carry an Accept-Language header built from the device locales,
 * plus User-Agent and Authorization headers when values are available, then passes it down the
 * chain.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.api.HeaderHelper
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Add some standard headers to each request:
 * - Accepted locales
 * - User Agent string
 * - Optional Authorization header
 */
internal class DefaultHeaderInterceptor(
    private val deviceLocales: List<Locale>,
    private val userAgent: String?,
    private val credentials: String?
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // header() replaces any Accept-Language value the caller already set, rather than adding a
        // second one.
        val requestBuilder = request.newBuilder()
            .header("Accept-Language", HeaderHelper.acceptedLanguageHeaderValue(deviceLocales))

        if (userAgent != null) {
            requestBuilder.header("User-Agent", userAgent)
        }

        // The request's own Authorization value is passed along with the credentials; when the
        // helper returns null, the existing header is left untouched.
        val authorization = HeaderHelper.authorizationHeaderValue(credentials, request.header("Authorization"))
        if (authorization != null) {
            requestBuilder.header("Authorization", authorization)
        }

        // The original request is immutable, so the rebuilt copy is the one that continues down
        // the chain.
        return chain.proceed(requestBuilder.build())
    }
}
