package billing

import android.content.Context
import com.zendelix.navigation.R

/**
 * Whether the pro membership can be bought in this app. The store here is the billing stand-in,
 * which offers no purchases to restore, so refreshing finds nothing new.
 */
object ProAccess {

    @JvmStatic
    fun isAvailable(context: Context): Boolean = context.resources.getBoolean(R.bool.in_app_purchases__enabled)

    /** Whether offline maps come with the pro membership that can be bought here. */
    @JvmStatic
    fun isOfflineAvailable(context: Context): Boolean =
        isAvailable(context) && context.resources.getBoolean(R.bool.offline__enabled)

    @JvmStatic
    fun refresh(context: Context) {
        // The billing stand-in has no purchases to restore.
    }
}
