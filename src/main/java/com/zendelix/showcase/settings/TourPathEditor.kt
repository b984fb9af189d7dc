package com.zendelix.showcase.settings

import android.content.Context

/**
 * Whether the first-run prompt for the route planner's path editor is still to be shown.
 */
class TourPathEditor(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences("tour_path_editor", Context.MODE_PRIVATE)

    fun shouldShowPrompt(): Boolean = !preferences.getBoolean(KEY_PROMPT_SHOWN, false)

    fun markPromptShown() {
        preferences.edit().putBoolean(KEY_PROMPT_SHOWN, true).apply()
    }

    private companion object {
        const val KEY_PROMPT_SHOWN = "prompt_shown"
    }
}
