package com.zendelix.showcase

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceFragmentCompat

/**
 * Intents that open parts of the app.
 */
object AppIntents {

    /** Opens the main screen's search. */
    @JvmStatic
    fun searchIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java).setAction("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION")

    /** Opens the settings screen with the preference key [rootKey], under the title. */
    @JvmStatic
    fun storageScreenIntent(context: Context, rootKey: String, title: String): Intent =
        Intent(context, MainActivity::class.java).setAction("com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION")
            .putExtra(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey)
            .putExtra("module_title", title)
}
