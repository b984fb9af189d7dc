/*
 * Holds the options for making a navigation route and writes them as query parameters of a request
 * URL. build() copies each builder field into a read-only property. newBuilder() copies the
 * properties back so a query can be changed and rebuilt. appendTo adds the parameters to a URL
 * builder the caller supplies.
 */
package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.modules.RoutingModule
import okhttp3.HttpUrl

/**
 * How a navigation route is made: the map data it may use, the routing profile and speed (km/h),
 * whether the line is snapped to the way network, the language of the directions and the units
 * they are given in.
 */
public class NavigationQuery private constructor(private val builder: Builder) {

    /**
     * toSet takes a copy, so a set the caller changes later does not change the query.
     */
    public val sources: Set<RoutingModule.RoutingSource> = builder.sources.toSet()
    public val profile: String? = builder.profile
    public val speed: Double? = builder.speed
    public val skipSnapToNetwork: Boolean = builder.skipSnapToNetwork
    public val fallbackLanguageCode: String? = builder.fallbackLanguageCode
    public val enableManualSegments: Boolean = builder.enableManualSegments
    public val quantityFormat: String? = builder.quantityFormat

    /**
     * Every property is copied back, so building the result unchanged gives a query with the same
     * values.
     */
    public fun newBuilder(): Builder = Builder().also {
        it.sources = sources
        it.profile = profile
        it.speed = speed
        it.skipSnapToNetwork = skipSnapToNetwork
        it.fallbackLanguageCode = fallbackLanguageCode
        it.enableManualSegments = enableManualSegments
        it.quantityFormat = quantityFormat
    }

    /** Adds the query as parameters of the URL. */
    internal fun appendTo(url: HttpUrl.Builder): HttpUrl.Builder = url.apply {
        // Sent only when there is at least one source, as a single comma-joined value; sources
        // with raw values a and b give sources=a,b.
        if (sources.isNotEmpty()) addQueryParameter("sources", sources.joinToString(",") { it.mRawValue })
        profile?.let { addQueryParameter("profile", it) }
        // Double.toString is used, so a speed of 12 is sent as "12.0".
        speed?.let { addQueryParameter("speed", it.toString()) }
        // Both booleans are always sent, even at their defaults, as "true" or "false". The
        // nullable fields are left out when null.
        addQueryParameter("skipSnapToNetwork", skipSnapToNetwork.toString())
        fallbackLanguageCode?.let { addQueryParameter("fallbackLanguageCode", it) }
        addQueryParameter("enableManualSegments", enableManualSegments.toString())
        quantityFormat?.let { addQueryParameter("quantityFormat", it) }
    }

    public class Builder internal constructor() {
        /**
         * Defaults: no sources, snapping to the network on (skip is false), manual segments
         * enabled, and every other option unset.
         */
        internal var sources: Set<RoutingModule.RoutingSource> = emptySet()
        internal var profile: String? = null
        internal var speed: Double? = null
        internal var skipSnapToNetwork = false
        internal var fallbackLanguageCode: String? = null
        internal var enableManualSegments = true
        internal var quantityFormat: String? = null

        public fun sources(sources: Set<RoutingModule.RoutingSource>): Builder = apply { this.sources = sources }
        public fun profile(profile: String?): Builder = apply { this.profile = profile }
        public fun speed(speed: Double?): Builder = apply { this.speed = speed }
        public fun skipSnapToNetwork(skip: Boolean): Builder = apply { skipSnapToNetwork = skip }
        public fun fallbackLanguageCode(code: String?): Builder = apply { fallbackLanguageCode = code }
        public fun enableManualSegments(enable: Boolean): Builder = apply { enableManualSegments = enable }
        /**
         * Takes a non-null value, so this setter cannot clear a format once it is set.
         */
        public fun quantityFormat(format: String): Builder = apply { quantityFormat = format }
        public fun build(): NavigationQuery = NavigationQuery(this)
    }

    public companion object {
        public fun builder(): Builder = Builder()
    }
}
