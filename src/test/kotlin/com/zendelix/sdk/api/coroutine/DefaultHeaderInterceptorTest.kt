/*
 * Sends one request through a client whose only interceptor is DefaultHeaderInterceptor, then
 * reads the headers that MockWebServer recorded.
 */
package com.zendelix.sdk.api.coroutine

import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DefaultHeaderInterceptorTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own started server.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a new client for every request, so each interceptor is tested on its own.
     */
    private fun send(interceptor: DefaultHeaderInterceptor, request: Request.Builder): RecordedRequest {
        server.enqueue(MockResponse())
        val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
        client.newCall(request.url(server.url("/api")).build()).execute().close()
        return server.takeRequest()
    }

    @Test
    fun addsLanguagesUserAgentAndCredentials() {
        val interceptor = DefaultHeaderInterceptor(listOf(Locale.GERMANY, Locale.US), "Outdoor/1.0", "app:secret")

        val recorded = send(interceptor, Request.Builder().header("Accept-Language", "fr").header("X-Other", "kept"))

        // The locales replace the request's own Accept-Language. Each locale adds its full tag and
        // then its bare language, with q starting at 0.9 and falling by 0.1 per entry.
        assertEquals("de-DE,de;q=0.9,en-US;q=0.8,en;q=0.7", recorded.getHeader("Accept-Language"))
        assertEquals("Outdoor/1.0", recorded.getHeader("User-Agent"))
        // The credentials string is sent as a Basic Authorization header.
        assertEquals("Basic YXBwOnNlY3JldA==", recorded.getHeader("Authorization"))
        // Headers that the interceptor does not manage pass through untouched.
        assertEquals("kept", recorded.getHeader("X-Other"))
    }

    @Test
    fun keepsTheRequestsOwnAuthorizationAndUserAgent() {
        val withCredentials = DefaultHeaderInterceptor(listOf(Locale.GERMANY), null, "app:secret")
        val recorded = send(withCredentials, Request.Builder().header("Authorization", "Bearer user-token").header("User-Agent", "own"))
        // A request that already has an Authorization or User-Agent header keeps it, even when the
        // interceptor holds credentials.
        assertEquals("Bearer user-token", recorded.getHeader("Authorization"))
        assertEquals("own", recorded.getHeader("User-Agent"))

        val withoutCredentials = DefaultHeaderInterceptor(emptyList(), null, null)
        // Without credentials, no Authorization header is added.
        assertNull(send(withoutCredentials, Request.Builder()).getHeader("Authorization"))
    }
}
