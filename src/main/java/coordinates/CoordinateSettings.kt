package coordinates

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * How the user writes and reads coordinates.
 */
object CoordinateSettings {

    enum class Format { DECIMAL_DEGREES }

    /** The chosen format; decimal degrees unless another was chosen. */
    @JvmStatic
    fun getFormat(context: Context): Format = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("coordinate_format", null)
        ?.let { name -> Format.values().firstOrNull { it.name == name } } ?: Format.DECIMAL_DEGREES
}
