package com.zendelix.sdk

/**
 * The SDK's shared state.
 */
public object OA {

    @Volatile
    private var sharedConfiguration: Configuration? = null

    /** The configuration of the entry point made last; null before any. */
    @JvmStatic
    public fun getSharedConfiguration(): Configuration? = sharedConfiguration

    internal fun share(configuration: Configuration) {
        sharedConfiguration = configuration
    }
}
