package com.zendelix.showcase.settings

import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Whether a dialog or knowledge page of a key is still to be shown: "postpone" puts it off for a
 * day and counts the showing, "never" ends it for good.
 */
class DialogSettings(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences("dialog_settings", Context.MODE_PRIVATE)

    fun shouldShow(key: String): Boolean = !preferences.getBoolean("$key.never", false) &&
        System.currentTimeMillis() - preferences.getLong("$key.postponed", 0L) >= TimeUnit.DAYS.toMillis(1)

    fun postpone(key: String) {
        preferences.edit().putLong("$key.postponed", System.currentTimeMillis())
            .putInt("$key.shown", preferences.getInt("$key.shown", 0) + 1).apply()
    }

    fun neverShowAgain(key: String) {
        preferences.edit().putBoolean("$key.never", true).apply()
    }

    /** Whether the dialog was put off at least that many times. */
    fun isShownAtLeast(key: String, times: Int): Boolean = preferences.getInt("$key.shown", 0) >= times
}
