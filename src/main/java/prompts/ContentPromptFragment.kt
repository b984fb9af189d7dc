/*
 * Shows a one-time informational alert and records in private shared preferences that it has been
 * shown; shouldShow reads that flag back.
 */
package prompts

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment
import com.zendelix.thueringerwald.R

/**
 * Once, after the first startup dialogs: points the user at the app's content.
 */
class ContentPromptFragment : AppDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The flag is written as soon as the dialog is created, so the prompt stays hidden
        // afterwards even if it is dismissed without OK; apply() writes in the background.
        preferences(requireContext()).edit().putBoolean(KEY_SHOWN, true).apply()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.content_prompt__title)
            .setMessage(R.string.content_prompt__text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val KEY_SHOWN = "shown"

        /**
         * Uses the application context, so every caller reaches the same preferences file.
         */
        private fun preferences(context: Context) =
            context.applicationContext.getSharedPreferences("content_prompt", Context.MODE_PRIVATE)

        @JvmStatic
        fun shouldShow(context: Context): Boolean = !preferences(context).getBoolean(KEY_SHOWN, false)

        @JvmStatic
        fun newInstance(): ContentPromptFragment = ContentPromptFragment()
    }
}
