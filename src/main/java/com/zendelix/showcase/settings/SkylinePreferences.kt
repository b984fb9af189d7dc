/*
 * Keeps whether the skyline onboarding has been shown as one boolean in a private
 * SharedPreferences file, reading false until it is set.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

class SkylinePreferences(private val context: Context) {

    private val preferences: SharedPreferences = context
        .getSharedPreferences("skyline_preferences", Context.MODE_PRIVATE)

    fun setOnboardingShown(shown: Boolean) {
        // apply() writes to disk asynchronously, but isOnboardingShown sees the new value at once.
        preferences.edit().putBoolean("skyline_pref_onboarding_shown", shown).apply()
    }

    val isOnboardingShown: Boolean
        get() = preferences.getBoolean("skyline_pref_onboarding_shown", false)

    fun resetOnboarding() {
        preferences.edit().putBoolean("skyline_pref_onboarding_shown", false).apply()
    }

    companion object
}
