package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.ObjectCache
import okhttp3.Request

/**
 * A set of options to configure the way this API should behave on server data caching.
 *
 * @property maxStale The maximum number of seconds ([Int.MAX_VALUE]) that the client is willing to accept
 * cached results that are stale. Without specifying this header, the default behaviour is to check
 * with the server to see if the cached results the client already has are still valid.
 * @property policy Defines the caching policy to be applied
 * @property updateCallback Callback to be notified once the data is updated after network feedback
 * @property tag An optional [String] tag for this request.
 * (`null` if no tag is required)
 * @property allowStaleDataBeforeFailing (defaults to `true`)
 * if a failure due to stale data should be tolerated. This is especially applicable for the
 * UPDATE_BACKGROUND caching Policy with a given `maxStale` value. In case the data is older than
 * `maxStale`, it will be updated in background, and the result of this request will be a success with
 * stale data being returned. The request will result in a failure only, if this parameter has
 * been set to `false`.
 */
public class CachingOptions private constructor(builder: Builder) {

    /**
     * The maximum number of seconds ([Int.MAX_VALUE]) that the client is willing to accept cached results
     * that are stale. Without specifying this header, the default behaviour is to check with the server
     * to see if the cached results the client already has are still valid.
     */
    public val maxStale = builder.maxStale

    /**
     * The caching policy to be applied
     */
    public val policy = builder.policy

    /**
     * The callback to be notified once the data is updated after network feedback
     */
    public val updateCallback = builder.updateCallback

    /**
     * An optional [String] tag for this request.
     */
    public val tag: String? = builder.tag

    /**
     * if a failure due to stale data should be tolerated. This is especially applicable for the
     * UPDATE_BACKGROUND caching Policy with a given `maxStale` value. In case the data is older than
     * `maxStale`, it will be updated in background, and the result of this request will be a success with
     * stale data being returned. The request will result in a failure only, if this parameter has
     * been set to `false`.
     */
    public val allowStaleDataBeforeFailing: Boolean = builder.allowStaleDataBeforeFailing

    /**
     * The [ObjectCache] to be (optionally) used for this request.
     *
     * @see ObjectCache
     */
    public val objectCache: ObjectCache? = builder.objectCache

    /**
     * Result of a cache update.
     */
    public enum class UpdateResult {
        /**
         * Cached server data has been updated on background.
         */
        UPDATED,

        /**
         * Server has replied a `304 Not Modified` response, the client still uses the current version.
         */
        NOT_MODIFIED,
    }

    /**
     * A callback to be notified once the data is updated after network feedback.
     */
    public fun interface UpdateCallback {
        /**
         * Invoked when the cached data has been updated or identified as unchanged on remote.
         *
         * @param updateResult information about updating the cache on background
         * @param request the request that was hit to deliver the current response
         */
        public fun onUpdate(updateResult: UpdateResult, request: Request)
    }

    /**
     * Defines how the caching should handle the request.
     */
    public enum class Policy {
        /**
         * The entry will be requested regularly, accepting stale cached data up to a specified maxStale age.
         */
        UPDATE,

        /**
         * The cached entry response will only be updated from the network if it is older than a
         * specified maxStale age.
         */
        UPDATE_BACKGROUND,

        /**
         * The entry will be retrieved from cache, it must exist.
         */
        USE_CACHED_VALUE,

        /**
         * The cached entry is not used, the value is requested from the network.
         */
        DONT_CACHE
    }

    /**
     * Builder for [CachingOptions]
     */
    public class Builder() {

        /**
         * -1 means no max-stale. The interceptor then sends no max-stale directive, and every age
         * of 0 seconds or more counts as too old in its stale checks.
         */
        var maxStale: Int = -1
        /**
         * UPDATE is the default, so unconfigured options revalidate with the server.
         */
        var policy: Policy = Policy.UPDATE
        /**
         * Tolerating stale data is the default, so a failure on stale data must be asked for
         * explicitly.
         */
        var allowStaleDataBeforeFailing: Boolean = true
        var updateCallback: UpdateCallback? = null
        var tag: String? = null
        var objectCache: ObjectCache? = null

        /**
         * Used by newBuilder, for example for the background update copy. A new option must be
         * copied here or it is lost in such copies.
         */
        internal constructor(copy: CachingOptions) : this() {
            maxStale = copy.maxStale
            policy = copy.policy
            updateCallback = copy.updateCallback
            tag = copy.tag
            allowStaleDataBeforeFailing = copy.allowStaleDataBeforeFailing
            objectCache = copy.objectCache
        }

        /**
         * Declare how to deal with stale data in the cache in case remote data is not accessible in time
         */
        public fun allowStaleDataBeforeFailing(value: Boolean): Builder = apply {
            // With UPDATE_BACKGROUND, true returns stale data and starts a background update,
            // while false makes the request fail with an IOException. With UPDATE, false fails on
            // stale data too.
            this.allowStaleDataBeforeFailing = value
        }

        /**
         * @return the configured new [CachingOptions] instance
         */
        public fun build(): CachingOptions = CachingOptions(this)

        /**
         * The maximum number of seconds ([Int.MAX_VALUE]) that the client is willing to accept cached data
         * that are stale.
         */
        public fun maxStale(value: Int): Builder = apply { this.maxStale = value }

        /**
         * The [ObjectCache] for this request (if any)
         */
        public fun objectCache(value: ObjectCache?): Builder = apply {
            this.objectCache = value
        }

        /**
         * The caching policy to be applied
         */
        public fun policy(policy: Policy): Builder = apply { this.policy = policy }

        /**
         * An optional [String] tag for this request.
         */
        public fun tag(tag: String?): Builder = apply { this.tag = tag }

        /**
         * Set up a callback when the cached response is updated from the remote service.
         */
        public fun updateCallback(value: UpdateCallback?): Builder = apply {
            this.updateCallback = value
        }
    }

    /**
     * @return a builder initialized with this caching options' properties
     */
    public fun newBuilder(): Builder = Builder(this)

    public companion object {

        // JvmStatic lets Java callers write CachingOptions.builder().
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
