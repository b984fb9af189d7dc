// Stands in for app/livedata/OfflineMapsLiveData.kt while the offline maps issue keeps that file
// off the build (pom.xml excluded.sources): my page counts no offline maps until then. Delete this
// file when OfflineMapsLiveData.kt compiles.
package app.livedata

import android.content.Context

class OfflineMapsLiveData private constructor() {

    companion object {
        @JvmStatic
        fun countOffline(@Suppress("UNUSED_PARAMETER") context: Context, @Suppress("UNUSED_PARAMETER") downloadedOnly: Boolean = true): Int = 0
    }
}
