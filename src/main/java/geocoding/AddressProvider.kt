package geocoding

import android.location.Location

/**
 * A source of addresses for positions.
 */
interface AddressProvider {
    /** The address at the position; null when this source has none. Blocking. */
    fun resolve(location: Location): ResolvedAddress?
}
