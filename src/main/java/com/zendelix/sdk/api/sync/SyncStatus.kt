package com.zendelix.sdk.api.sync

/** Whether the repositories are being synced with the API server. */
public enum class SyncStatus {
    IDLE,
    SYNCING
}
