package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The SDK's settings: which API server it talks to, and where it logs.
 */
public class Configuration @JvmOverloads constructor(
    public val apiServer: ApiServer,
    public val logger: Logger,
    /** Changes each request before it is sent; null sends them as they are. */
    public val requestDelegate: RequestDelegate? = null
) {

    public fun newBuilder(): Builder = Builder(apiServer, logger, requestDelegate)

    public class Builder internal constructor(
        private val apiServer: ApiServer,
        private val logger: Logger,
        private var requestDelegate: RequestDelegate?
    ) {
        public fun requestDelegate(requestDelegate: RequestDelegate?): Builder = apply { this.requestDelegate = requestDelegate }

        public fun build(): Configuration = Configuration(apiServer, logger, requestDelegate)
    }

    public companion object {
        /** System property that overrides the API base URL of the string resource sdk__api_url. */
        public const val PROPERTY_API_URL: String = "oa.api.url"

        internal fun from(context: Context): Configuration {
            val url = System.getProperty(PROPERTY_API_URL)
                ?: context.getString(com.zendelix.thueringerwald.R.string.sdk__api_url)
            val production = context.resources.getBoolean(com.zendelix.thueringerwald.R.bool.sdk__api_production)
            return Configuration(ApiServer(url.toHttpUrl(), production), StackedLogger())
        }
    }
}

/**
 * An API server by its base URL (ending in "/").
 */
public class ApiServer(public val url: HttpUrl, public val isProduction: Boolean) {

    /** The URL of an API path relative to the base URL, e.g. "contentreach/events". */
    public fun url(path: String): HttpUrl.Builder = url.newBuilder().addPathSegments(path)
}
