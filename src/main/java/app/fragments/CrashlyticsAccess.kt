/*
 * Crash-reporting entry point whose init, breadcrumb, non-fatal and user calls accept their
 * arguments and do nothing. Only produceCrash acts.
 */
package app.fragments

import android.app.Application
import com.zendelix.sdk.objects.ooi.verbose.User

object CrashlyticsAccess {

    @JvmStatic
    fun init(application: Application) {
    }

    @JvmStatic
    fun logBreadcrumb(@Suppress("UNUSED_PARAMETER") message: String) {
    }

    @JvmStatic
    fun logNonFatal(@Suppress("UNUSED_PARAMETER") message: String) {
    }

    @JvmStatic
    fun setUser(@Suppress("UNUSED_PARAMETER") user: User?) {
    }

    @JvmStatic
    fun produceCrash(): Unit =
        throw RuntimeException("Forced crash via CrashlyticsAccess#produceCrash()")
}
