/*
 * Converts positions between Android's Location, the SDK's ApiLocation and Mapbox bounds, formats
 * a position as text in the device's first locale, and turns a resolved geocoding result into an
 * SDK Address that carries its title. The functions keep no state.
 */
package app.extensions

import android.content.Context
import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.Address
import geocoding.ResolvedAddress
import java.util.Locale

/**
 * Conversions between the platform's positions, the SDK's and addresses.
 */
object GeocodeUtils {

    /** The position in degrees with five decimals, e.g. "50.68412, 10.91390". */
    @JvmStatic
    fun formatLocation(location: ApiLocation, context: Context): String? =
        String.format(context.resources.configuration.locales[0] ?: Locale.ROOT, "%.5f, %.5f", location.latitude, location.longitude)

    /**
     * A Location without altitude gives NaN as the third value.
     */
    @JvmStatic
    fun toApiLocation(location: Location): ApiLocation =
        ApiLocation(location.latitude, location.longitude, if (location.hasAltitude()) location.altitude else Double.NaN)

    @JvmStatic
    fun toLocation(location: ApiLocation): Location = Location("").apply {
        latitude = location.latitude
        longitude = location.longitude
        // Altitude is set only when present, so the new Location reports no altitude otherwise.
        if (location.hasAltitude()) altitude = location.altitude
    }

    /** The address with its title (e.g. the name of the place). */
    @JvmStatic
    fun toAddress(address: ResolvedAddress): Address =
        Address(street = address.street, zipcode = address.postalCode, town = address.town, country = address.country)
            .newBuilder().withTitle(address.title()).build()

    /**
     * LatLngBounds.from takes north, east, south and west in that order, so the north-east corner
     * supplies the first two values and the south-west corner the last two.
     */
    @JvmStatic
    fun toMapboxBounds(box: BoundingBox): LatLngBounds =
        LatLngBounds.from(box.northEast.latitude, box.northEast.longitude, box.southWest.latitude, box.southWest.longitude)
}
