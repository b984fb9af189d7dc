package utils

import android.content.res.Resources
import androidx.core.text.HtmlCompat

/** The units the user measures in. */
enum class MeasurementUnits {
    METRIC,
    IMPERIAL;

    companion object {
        @JvmField
        val DEFAULT = METRIC

        /** Imperial for the United States' locale, metric elsewhere. */
        @JvmStatic
        fun fromResources(resources: Resources): MeasurementUnits =
            if (resources.configuration.locales[0]?.country == "US") IMPERIAL else DEFAULT
    }
}

/** Texts with simple HTML marks (e.g. <b>) as styled text. */
object TextFormatting {
    @JvmStatic
    fun format(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
