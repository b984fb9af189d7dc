/*
 * Reports the device as offline whenever the SDK's network availability check returns false.
 */
package network

import android.content.Context
import com.zendelix.sdk.utils.ConnectivityUtils

/** The device's network state. */
object NetworkUtils {

    @JvmStatic
    fun isOffline(context: Context): Boolean = !ConnectivityUtils.isNetworkAvailable(context)
}
