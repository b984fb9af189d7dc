package com.zendelix.sdk

import android.content.Context
import android.os.Build
import com.zendelix.sdk.api.coroutine.CachingInterceptor
import com.zendelix.sdk.api.coroutine.DefaultHeaderInterceptor
import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * Base of the SDK's entry points: the application context, the settings and the one HTTP client
 * of the application.
 */
public open class OABase(context: Context) {

    /** The application context. */
    public val context: Context = context.applicationContext ?: context

    /** Read anew for each entry point, so a changed API URL applies to the next one. */
    public val configuration: Configuration by lazy { Configuration.from(this.context).also { OA.share(it) } }

    internal val httpClient: OkHttpClient
        get() = httpClient(context)

    private val running = Collections.newSetFromMap(WeakHashMap<BaseRequest<*>, Boolean>())

    internal fun started(request: BaseRequest<*>) {
        synchronized(running) { running.add(request) }
    }

    /** Empties the HTTP cache of the application. */
    public fun clearCache() {
        httpClient.cache?.evictAll()
    }

    /** Cancels every request of this entry point that was started and has not delivered yet. */
    public open fun cancel() {
        // A copy through toArray, which stops early where the collector took a request after size().
        val requests = synchronized(running) { ArrayList(running).also { running.clear() } }
        requests.forEach { it.cancel() }
    }

    public companion object {
        /**
         * Prints what the HTTP caching layer decides for each request.
         */
        @JvmField
        public var LOG_HTTP_CACHING: Boolean = false

        /** Key of the API credentials ("user:password") in the app's default settings. */
        public const val PREFERENCE_CREDENTIALS: String = "sdk_credentials"

        private const val CACHE_SIZE = 20L * 1024 * 1024

        private val clients = WeakHashMap<Context, OkHttpClient>()

        /** The stored API credentials, null while nobody is logged in. */
        @JvmStatic
        public fun storedCredentials(context: Context): String? =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
                .getString(PREFERENCE_CREDENTIALS, null)
                ?.takeIf { it.isNotEmpty() }

        /** One client per application, built on first use. */
        internal fun httpClient(context: Context): OkHttpClient {
            val app = context.applicationContext ?: context
            synchronized(clients) {
                return clients.getOrPut(app) { buildClient(app) }
            }
        }

        private fun buildClient(context: Context): OkHttpClient {
            val localeList = context.resources.configuration.locales
            val locales = (0 until localeList.size()).map { localeList[it] }.ifEmpty { listOf(Locale.getDefault()) }
            return OkHttpClient.Builder()
                .cache(Cache(File(context.cacheDir, "oa_http"), CACHE_SIZE))
                .addInterceptor(DefaultHeaderInterceptor(locales, userAgent(context), storedCredentials(context)))
                .addInterceptor(CachingInterceptor())
                .build()
        }

        private fun userAgent(context: Context): String {
            val version = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            return "${context.packageName}/${version ?: "0"} (Android ${Build.VERSION.RELEASE})"
        }
    }
}
