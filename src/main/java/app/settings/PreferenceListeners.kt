package app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Listens to changes of the app's settings (its default shared preferences).
 */
object PreferenceListeners {

    /** The preferences keep the listener weakly: the caller keeps it alive. */
    @JvmStatic
    fun register(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener)
    }

    @JvmStatic
    fun unregister(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(listener)
    }
}
