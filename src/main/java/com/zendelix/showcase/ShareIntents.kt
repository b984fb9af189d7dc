package com.zendelix.showcase

import android.content.Context
import android.content.Intent

/** The intents that hand content to other apps. */
object ShareIntents {

    /** The chooser for sending the link, with the title as the subject. */
    @JvmStatic
    fun createShareIntent(context: Context, url: String, title: String): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, "$title\n$url"),
        context.getString(com.zendelix.thueringerwald.R.string.share)
    )
}
