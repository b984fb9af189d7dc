package com.zendelix.sdk.api.sync

/**
 * Why a sync is requested.
 */
public enum class SyncTrigger {
    /** The user asked for it, e.g. after clearing the caches. */
    FORCED
}
