package geocoding

import android.location.Location
import java.util.Locale

/**
 * The last resort: an address named by the position's coordinates.
 */
class FallbackAddressProvider : AddressProvider {

    override fun resolve(location: Location): ResolvedAddress =
        ResolvedAddress(location, String.format(Locale.ROOT, "%.5f, %.5f", location.latitude, location.longitude))
}
