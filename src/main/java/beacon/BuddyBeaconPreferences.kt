package beacon

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.navigation.R

/**
 * The buddy beacon's settings on this device: how often (in seconds) it sends the position.
 */
class BuddyBeaconPreferences(private val context: Context) {

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** null until one is saved. */
    fun getSendingInterval(): String? = preferences.getString(key(), null)

    fun saveSendingInterval(seconds: String) {
        preferences.edit().putString(key(), seconds).apply()
    }

    private fun key() = context.getString(R.string.preference_key_buddy_beacon_sending_interval)
}
