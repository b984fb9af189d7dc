/*
 * Reads and writes the recorder's template mode, cycling flag and active track id in a private
 * preferences file, and lets callers listen to changes of that file. Writes use apply(), so they
 * are saved in the background, while readers in the process see the new value at once.
 */
package tracking

import android.content.Context
import android.content.SharedPreferences

/**
 * The track recorder's settings.
 */
class TrackingSettings(context: Context) {

    private val preferences = preferences(context)

    /** Which template the recorder follows: none, a tour, or a tour with navigation. */
    fun getTemplateMode(): TrackingController.TemplateMode =
        preferences.getString(KEY_TEMPLATE_MODE, null)
            ?.let { name -> TrackingController.TemplateMode.values().firstOrNull { it.name == name } }
            ?: TrackingController.TemplateMode.NONE

    /**
     * Stored by enum name. getTemplateMode() turns a missing or unknown name back into NONE, so
     * renaming a constant resets stored modes to NONE.
     */
    fun setTemplateMode(mode: TrackingController.TemplateMode) {
        preferences.edit().putString(KEY_TEMPLATE_MODE, mode.name).apply()
    }

    /** Whether the recorder records a bike ride. */
    fun setCycling(cycling: Boolean) {
        preferences.edit().putBoolean(KEY_CYCLING, cycling).apply()
    }

    /** The id of the track being recorded. */
    fun setActiveTrackId(id: String) {
        preferences.edit().putString(KEY_ACTIVE_TRACK_ID, id).apply()
    }

    companion object {
        private const val KEY_TEMPLATE_MODE = "template_mode"
        private const val KEY_ACTIVE_TRACK_ID = "active_track_id"
        private const val KEY_CYCLING = "cycling"

        /**
         * Uses the application context so no activity is held; the same file name gives the same
         * instance, so register and unregister reach one object.
         */
        private fun preferences(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences("tracking_settings", Context.MODE_PRIVATE)

        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // SharedPreferences keeps listeners only weakly, so the caller must hold a reference
            // for as long as it wants to hear of changes.
            preferences(context).registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            preferences(context).unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
