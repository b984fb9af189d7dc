package com.zendelix.sdk

/**
 * Keeps the parsed objects of the requests that name it in their CachingOptions, by request URL.
 */
public fun interface ObjectCache {
    public fun put(url: String, value: Any)
}
