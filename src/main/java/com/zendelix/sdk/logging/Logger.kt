package com.zendelix.sdk.logging

/**
 * Where the SDK and the app write their debug messages.
 */
public interface Logger {
    public fun d(tag: String, message: String)

    public fun e(tag: String, message: String)

    /** Whether debug output is worth building. */
    public fun isLogEnabled(): Boolean
}
