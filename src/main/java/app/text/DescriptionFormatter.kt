package app.text

import androidx.core.text.HtmlCompat

/**
 * Turns a content description, which may hold HTML, into text to show.
 */
object DescriptionFormatter {

    @JvmStatic
    fun format(description: String?): CharSequence =
        HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
}
