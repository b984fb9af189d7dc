/*
 * Stores one boolean in its own private preferences file. The value starts false, markShown sets
 * it true, and nothing here resets it.
 */
package community

import android.content.Context

/**
 * Whether the registration offered at launch has been shown.
 */
class RegistrationPrompt(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences("registration_prompt", Context.MODE_PRIVATE)

    fun wasShown(): Boolean = preferences.getBoolean(KEY_SHOWN, false)

    fun markShown() {
        preferences.edit().putBoolean(KEY_SHOWN, true).apply()
    }

    private companion object {
        const val KEY_SHOWN = "shown"
    }
}
