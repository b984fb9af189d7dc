package com.zendelix.showcase.settings

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/** How this launch relates to the app version that ran before. */
sealed class AppVersionState(val versionCode: Long)

/** No version ran before on this device. */
class FirstInstallState(versionCode: Long) : AppVersionState(versionCode)

/** An older version ran before. */
class UpdatedState(versionCode: Long, val previousVersionCode: Long) : AppVersionState(versionCode)

/** The same version ran before. */
class SameVersionState(versionCode: Long) : AppVersionState(versionCode)

/**
 * Remembers the version code of the last launch, so a launch can tell a first install or an update.
 */
class AppVersionTracker(context: Context) {

    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("app_version_tracker", Context.MODE_PRIVATE)

    /** The state of this launch; the current version is recorded as the last one. */
    fun currentState(): AppVersionState {
        val current = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        val previous = preferences.getLong(KEY_VERSION_CODE, NONE)
        preferences.edit().putLong(KEY_VERSION_CODE, current).apply()
        return when {
            previous == NONE -> FirstInstallState(current)
            previous < current -> UpdatedState(current, previous)
            else -> SameVersionState(current)
        }
    }

    /** The version name and code, as a report names them. */
    fun versionSummary(): String = context.packageManager.getPackageInfo(context.packageName, 0)
        .let { "${it.versionName} (${PackageInfoCompat.getLongVersionCode(it)})" }

    private companion object {
        const val KEY_VERSION_CODE = "version_code"
        const val NONE = -1L
    }
}
