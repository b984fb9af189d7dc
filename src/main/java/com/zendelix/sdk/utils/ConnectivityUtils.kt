package com.zendelix.sdk.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * The device's network state.
 */
public object ConnectivityUtils {

    /** Whether the device has a connected network. */
    @JvmStatic
    @Suppress("DEPRECATION")
    public fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Whether the device's connected network is Wi-Fi. */
    @JvmStatic
    @Suppress("DEPRECATION")
    public fun isWifiAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = manager.activeNetworkInfo ?: return false
        return network.isConnected && network.type == ConnectivityManager.TYPE_WIFI
    }
}
