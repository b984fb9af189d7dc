package geocoding

import android.location.Location

/**
 * An address found for a position. Its title is its name, or else street and town.
 */
class ResolvedAddress @JvmOverloads constructor(
    val location: Location,
    val name: String? = null,
    val street: String? = null,
    val postalCode: String? = null,
    val town: String? = null,
    val country: String? = null
) {
    /** null when nothing but the position is known. */
    fun title(): String? = name ?: listOfNotNull(street, town).joinToString(", ").ifEmpty { null }
}
