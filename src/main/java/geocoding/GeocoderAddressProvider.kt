/*
 * Asks the platform geocoder for one address at the position, blocking the caller, and maps its
 * fields into a ResolvedAddress. It returns null when no geocoder is present, when the lookup
 * throws IOException, or when nothing is found.
 */
package geocoding

import android.app.Application
import android.location.Geocoder
import android.location.Location
import java.io.IOException

/**
 * Addresses from the platform's geocoder; none while it is not present or fails.
 */
class GeocoderAddressProvider(private val application: Application) : AddressProvider {

    @Suppress("DEPRECATION")
    override fun resolve(location: Location): ResolvedAddress? {
        if (!Geocoder.isPresent()) return null
        val address = try {
            Geocoder(application).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (e: IOException) {
            null
        } ?: return null
        // Street is the thoroughfare followed by the house number, e.g. "Main Street 5"; when both
        // are missing the empty text becomes null.
        val street = listOfNotNull(address.thoroughfare, address.subThoroughfare).joinToString(" ").ifEmpty { null }
        // A featureName equal to the house number is dropped, so title() falls back to street and
        // town.
        return ResolvedAddress(location, address.featureName?.takeIf { it != address.subThoroughfare }, street,
            address.postalCode, address.locality, address.countryName)
    }
}
