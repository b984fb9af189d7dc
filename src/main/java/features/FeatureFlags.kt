package features

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.navigation.R

/**
 * The developer switch for features still being tried out.
 */
object FeatureFlags {

    /** Whether the switch is on in the app's default preferences (off when unset). */
    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.preference_key_app_developer_feature_flags), false)

    /** Whether the buddy beacon may send more often than once a minute. */
    fun allowsSecondIntervals(): Boolean = true
}
