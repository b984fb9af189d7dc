package com.zendelix.showcase.offline

import android.content.Intent

/**
 * Where the download of an offline map stands, as its broadcasts tell: the map's id, the local id
 * of the region its tiles go to, the percentage done, and the broadcast's action.
 */
data class OfflineDownloadState(val offlineMapId: String?, val localMapId: Long?, val progress: Int, val action: String?) {

    companion object {
        const val ACTION_PROGRESS = "com.zendelix.offline.DOWNLOAD_PROGRESS"
        const val ACTION_SUCCESS = "com.zendelix.offline.DOWNLOAD_SUCCESS"
        const val ACTION_CANCEL = "com.zendelix.offline.DOWNLOAD_CANCEL"
        const val ACTION_FAIL = "com.zendelix.offline.DOWNLOAD_FAIL"

        private const val EXTRA_OFFLINE_MAP_ID = "offline_map_id"
        private const val EXTRA_LOCAL_MAP_ID = "local_map_id"
        private const val EXTRA_PROGRESS = "progress"

        @JvmStatic
        fun from(intent: Intent) = OfflineDownloadState(
            intent.getStringExtra(EXTRA_OFFLINE_MAP_ID),
            intent.getLongExtra(EXTRA_LOCAL_MAP_ID, -1).takeIf { it >= 0 },
            intent.getIntExtra(EXTRA_PROGRESS, 0),
            intent.action
        )

        /** The broadcast that tells of this state. */
        @JvmStatic
        fun intent(action: String, offlineMapId: String, localMapId: Long?, progress: Int): Intent =
            Intent(action)
                .putExtra(EXTRA_OFFLINE_MAP_ID, offlineMapId)
                .putExtra(EXTRA_LOCAL_MAP_ID, localMapId ?: -1)
                .putExtra(EXTRA_PROGRESS, progress)
    }
}
