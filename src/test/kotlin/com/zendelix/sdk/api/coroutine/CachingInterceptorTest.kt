/*
 * Runs CachingInterceptor inside an OkHttpClient that has a 1 MiB disk cache in a fresh temporary
 * directory, in front of a MockWebServer. Caching options travel as a request tag keyed by the
 * CachingOptions class. The `options` helper sets a policy and a callback that appends each update
 * result to `updates`. `call` returns the status code and body, and `enqueue` queues a response
 * with a Cache-Control header and an optional ETag. The tests count server requests to see which
 * policies reach the network, compare the recorded callbacks, and check when stale data raises an
 * IOException.
 */
package com.zendelix.sdk.api.coroutine

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs in Robolectric's sandbox: replacing the main dispatcher loads the Android one, whose
 * classes must not be loaded outside the sandbox in a JVM that other Robolectric tests share.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CachingInterceptorTest {

    private val server = MockWebServer()
    private lateinit var cacheDir: File
    private lateinit var client: OkHttpClient
    /**
     * Collects every update result reported across a test, in the order the callbacks fire.
     */
    private val updates = mutableListOf<CachingOptions.UpdateResult>()

    @Before
    fun setUp() {
        // Replacing Main with an unconfined test dispatcher makes work sent to Main run at once,
        // so callbacks are recorded before the assertions.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        server.start()
        // A new directory for each test keeps cached entries from leaking between tests.
        cacheDir = Files.createTempDirectory("http-cache").toFile()
        client = OkHttpClient.Builder()
            .cache(Cache(cacheDir, 1024 * 1024))
            .addInterceptor(CachingInterceptor())
            .build()
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Deletes the cache files before Main is restored.
        client.cache!!.delete()
        Dispatchers.resetMain()
    }

    private fun options(policy: CachingOptions.Policy) = CachingOptions.builder()
        .policy(policy)
        .updateCallback { result, _ -> updates.add(result) }

    private fun call(options: CachingOptions.Builder?, path: String = "/tours", cacheControl: CacheControl? = null): Pair<Int, String> {
        val builder = Request.Builder().url(server.url(path))
        // The interceptor finds its options under the CachingOptions class key and not under the
        // untyped tag.
        options?.let { builder.tag(CachingOptions::class.java, it.build()) }
        cacheControl?.let { builder.cacheControl(it) }
        // `use` closes the response after the body is read.
        return client.newCall(builder.build()).execute().use { it.code to it.body!!.string() }
    }

    private fun enqueue(body: String, cacheControl: String, etag: String? = null) {
        val response = MockResponse().setBody(body).setHeader("Cache-Control", cacheControl)
        etag?.let { response.setHeader("ETag", it) }
        server.enqueue(response)
    }

    @Test
    fun updateSendsMaxStaleAndReportsUpdatedThenNotModified() {
        // `max-age=0` makes the entry stale at once, so the next call must revalidate it with its
        // ETag.
        enqueue("first", "max-age=0", etag = "\"v1\"")
        server.enqueue(MockResponse().setResponseCode(304).setHeader("Cache-Control", "max-age=0"))

        assertEquals(200 to "first", call(options(CachingOptions.Policy.UPDATE).maxStale(0)))
        // The builder's `maxStale(0)` reaches the server as a `max-stale=0` request header.
        assertEquals("max-stale=0", server.takeRequest().getHeader("Cache-Control"))
        // The 304 reply is answered with the cached body and status 200.
        assertEquals(200 to "first", call(options(CachingOptions.Policy.UPDATE)))
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"))

        assertEquals(listOf(CachingOptions.UpdateResult.UPDATED, CachingOptions.UpdateResult.NOT_MODIFIED), updates)
    }

    @Test
    fun updateFailsOnStaleDataOnlyWhenNotAllowed() {
        enqueue("old", "max-age=0")
        call(options(CachingOptions.Policy.UPDATE))
        val acceptStale = CacheControl.Builder().maxStale(1, java.util.concurrent.TimeUnit.HOURS).build()

        // A stale cache hit is not a network answer, so it is returned without a callback.
        updates.clear()
        // A max-stale of one hour lets OkHttp serve the stale entry straight from the cache.
        assertEquals(200 to "old", call(options(CachingOptions.Policy.UPDATE), cacheControl = acceptStale))
        assertTrue(updates.isEmpty())

        try {
            // Forbidding stale data turns the same stale hit into an IOException.
            call(options(CachingOptions.Policy.UPDATE).allowStaleDataBeforeFailing(false), cacheControl = acceptStale)
            fail("stale data was accepted")
        } catch (expected: IOException) {
            assertTrue(expected.message!!.startsWith("Response is stale"))
        }
        // Only the first call reached the server, because both stale calls were answered from the
        // cache.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun updateBackgroundGoesToTheNetworkOnlyWithoutACachedEntry() {
        // A max-age of one hour keeps the entry fresh for the second call.
        enqueue("fresh", "max-age=3600")

        assertEquals(200 to "fresh", call(options(CachingOptions.Policy.UPDATE_BACKGROUND)))
        assertEquals(200 to "fresh", call(options(CachingOptions.Policy.UPDATE_BACKGROUND)))

        // The second call is answered from the cache, so there is no second request and no second
        // callback.
        assertEquals(1, server.requestCount)
        assertEquals(listOf(CachingOptions.UpdateResult.UPDATED), updates)
    }

    @Test
    fun updateBackgroundAnswersStaleDataAndRefreshesItThroughTheRequestOperation() {
        enqueue("old", "max-age=0")
        call(options(CachingOptions.Policy.UPDATE))
        enqueue("new", "max-age=0")
        // the delegate hears the stale answer first, then the refreshed one
        val done = java.util.concurrent.CountDownLatch(2)
        // The delegate counts down once for each delivered body, and the last argument turns the
        // response body into a string.
        val operation = RequestOperation(
            client,
            { _: String? -> done.countDown() },
            Request.Builder().url(server.url("/tours")).build(),
            options(CachingOptions.Policy.UPDATE_BACKGROUND).build(),
            { body -> body.string() }
        )

        // `execute` returns the stale cached value at once, and the refresh continues in the
        // background.
        assertEquals("old", operation.execute())
        assertTrue("background update finished", done.await(5, java.util.concurrent.TimeUnit.SECONDS))

        assertEquals(2, server.requestCount)
        // After the refresh, a cache-only call sees the new body.
        assertEquals(200 to "new", call(options(CachingOptions.Policy.USE_CACHED_VALUE)))
        assertEquals(CachingOptions.UpdateResult.UPDATED, updates.last())

        try {
            // The entry is stale again because of `max-age=0`, and stale data is forbidden, so an
            // IOException is expected.
            call(options(CachingOptions.Policy.UPDATE_BACKGROUND).allowStaleDataBeforeFailing(false))
            fail("stale data was accepted")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun useCachedValueNeverAndDontCacheAlwaysAsksTheNetwork() {
        // With an empty cache, a cache-only policy gets OkHttp's 504 without reaching the network.
        assertEquals(504, call(options(CachingOptions.Policy.USE_CACHED_VALUE)).first)
        assertEquals(0, server.requestCount)

        enqueue("cached", "max-age=3600")
        enqueue("again", "max-age=3600")
        call(options(CachingOptions.Policy.UPDATE))
        // DONT_CACHE skips the fresh cached entry, goes to the server and reports no update.
        assertEquals(200 to "again", call(options(CachingOptions.Policy.DONT_CACHE)))
        assertEquals(2, server.requestCount)
        assertEquals(listOf(CachingOptions.UpdateResult.UPDATED), updates)
    }

    @Test
    fun requestsWithoutOptionsOrWithNoCacheOrAnotherTagPassUnchanged() {
        enqueue("a", "max-age=3600")
        enqueue("b", "max-age=3600")
        enqueue("c", "max-age=3600")

        assertEquals(200 to "a", call(null))
        // `FORCE_NETWORK` makes the request go to the server even though the policy only uses the
        // cache.
        assertEquals(200 to "b", call(options(CachingOptions.Policy.USE_CACHED_VALUE), cacheControl = CacheControl.FORCE_NETWORK))
        val tagged = Request.Builder().url(server.url("/other")).tag("not an operation")
            .tag(CachingOptions::class.java, options(CachingOptions.Policy.UPDATE).build()).build()
        assertEquals("c", client.newCall(tagged).execute().use { it.body!!.string() })
        // Across these three calls, exactly one update result is reported.
        assertEquals(listOf(CachingOptions.UpdateResult.UPDATED), updates)
    }

    @Test
    fun removeCachedResponseEvictsOnlyThatUrl() {
        enqueue("tours", "max-age=3600")
        enqueue("pois", "max-age=3600")
        call(null, "/tours")
        call(null, "/pois")

        // Only the entry for this URL is evicted.
        CachingInterceptor.removeCachedResponse(client, Request.Builder().url(server.url("/tours")).build())

        // The evicted URL now gets the cache-only 504, while the other URL is still served from
        // the cache.
        assertEquals(504, call(options(CachingOptions.Policy.USE_CACHED_VALUE), "/tours").first)
        assertEquals(200 to "pois", call(options(CachingOptions.Policy.USE_CACHED_VALUE), "/pois"))
        // without a cache there is nothing to remove
        CachingInterceptor.removeCachedResponse(OkHttpClient(), Request.Builder().url(server.url("/pois")).build())
    }
}
