/*
 * Looks up resources by name in the app's own package and builds or recognizes android.resource
 * URIs. A getIdentifier result of 0 counts as "not found" in every lookup here.
 */
package app.support

import android.content.Context
import android.net.Uri
import com.zendelix.sdk.ResultListener

object ResourceUtils {
    @JvmStatic
    fun getResourceUri(context: Context, resId: Int): String {
        return Uri.parse("android.resource://${context.packageName}/$resId").toString()
    }

    @JvmStatic
    fun hasResource(context: Context, resName: String?, resType: String?): Boolean {
        return getResourceId(context, resName, resType) != 0
    }

    @JvmStatic
    fun getResourceId(context: Context, resName: String?, resType: String?): Int {
        return context.resources.getIdentifier(resName, resType, context.packageName)
    }

    @JvmStatic
    fun isResourceUri(uri: String?): Boolean {
        return uri?.startsWith("android.resource://") == true
    }

    /**
     * The callback runs synchronously, only when the string resource exists, and true is returned.
     * Otherwise the callback is never invoked and false is returned.
     */
    @JvmStatic
    fun loadStringResource(context: Context, resourceName: String?, callback: ResultListener<String>): Boolean {
        getResourceId(context, resourceName, "string").let {
            if (it != 0) {
                callback.onResult(context.resources.getString(it))
                return true
            }
        }
        return false
    }
}
