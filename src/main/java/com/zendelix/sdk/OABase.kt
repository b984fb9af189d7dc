package com.zendelix.sdk

/**
 * Base of the SDK's entry points.
 */
public open class OABase {

    public companion object {
        /**
         * Prints what the HTTP caching layer decides for each request.
         */
        @JvmField
        public var LOG_HTTP_CACHING: Boolean = false
    }
}
