package coordinates

import android.content.Context

/**
 * How the user writes and reads coordinates: in decimal degrees, the only format the app offers.
 */
object CoordinateSettings {

    enum class Format { DECIMAL_DEGREES }

    @JvmStatic
    fun getFormat(@Suppress("UNUSED_PARAMETER") context: Context): Format = Format.DECIMAL_DEGREES
}
