package com.zendelix.showcase.settings

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.navigation.R

/**
 * The developer settings of the track recorder, from the app's default preferences (all off when
 * unset).
 */
class AppSettings(private val context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** Whether the developer mode is on. */
    fun isDeveloperModeActive(): Boolean = flag(R.string.preference_key_app_developer_mode_active)

    /** Whether the maps' configuration is loaded anew from the server each time the user is. */
    fun forceReload(): Boolean = flag(R.string.preference_key_app_developer_force_reload)

    /** Whether recordings get their figures as debug text. */
    fun isTrackingAllowed(): Boolean = flag(R.string.preference_key_app_developer_tracking_allowed)

    /** Whether navigation routes keep the template's line instead of snapping it to the way network. */
    fun isSnapToNetworkDisabled(): Boolean = flag(R.string.preference_key_app_developer_snap_to_network_disabled)

    /** Whether navigation routes leave out the template's manually drawn parts. */
    fun isManualSegmentsDisabled(): Boolean = flag(R.string.preference_key_app_developer_manual_segments_disabled)

    /** Whether the audio players log what they do. */
    val isAudioEnabled: Boolean
        get() = flag(R.string.preference_key_app_developer_audio_logging)

    private fun flag(key: Int): Boolean = preferences.getBoolean(context.getString(key), false)
}
