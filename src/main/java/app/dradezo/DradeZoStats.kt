package app.dradezo

import android.content.Context

/**
 * What the audio guide plays now: the content object and its media item, kept in the app's
 * preferences (null when nothing plays).
 */
class DradeZoStats(context: Context) {

    private val preferences = context.getSharedPreferences("dradezo_stats", Context.MODE_PRIVATE)

    var detailedId: String?
        get() = preferences.getString(KEY_DETAILED_ID, null)
        set(value) = preferences.edit().putString(KEY_DETAILED_ID, value).apply()

    var mediaId: String?
        get() = preferences.getString(KEY_MEDIA_ID, null)
        set(value) = preferences.edit().putString(KEY_MEDIA_ID, value).apply()

    private companion object {
        const val KEY_DETAILED_ID = "detailed_id"
        const val KEY_MEDIA_ID = "media_id"
    }
}
