package com.zendelix.showcase

import android.content.Context
import android.content.Intent

/**
 * Intents that open parts of the app.
 */
object AppIntents {

    /** Opens the main screen's search. */
    @JvmStatic
    fun searchIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java).setAction("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION")
}
