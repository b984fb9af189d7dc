package com.zendelix.showcase

import android.content.Intent

/** Intents for other apps. */
object Intents {

    /** Lets the user pick one or more files of the MIME type, in an app chosen under the title. */
    @JvmStatic
    fun createPickIntent(title: String, mimeType: String): Intent =
        Intent.createChooser(
            Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
            title
        )
}
