package app.support

import android.graphics.Color

/** The colours that categories name. */
object CategoryColors {

    private const val DEFAULT = 0xFF4E7D2C.toInt()

    /** The colour of a "#rrggbb" text; the default green for none or a bad one. */
    @JvmStatic
    fun parseColor(color: String?): Int = color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: DEFAULT
}
