package app.geo

import android.content.Context
import app.extensions.GeocodeUtils
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.utils.LruMemoryCache
import geocoding.ApiConfig
import geocoding.DefaultConfig
import geocoding.Geocoder
import geocoding.SizeLimitConfig
import geocoding.SizeLimits
import network.NetworkUtils

/**
 * In-memory address and altitude lookup keyed by coordinates. Missing values can be fetched in the
 * background.
 */
class LocationDataCache(
    private val context: Context
) {
    // Geocoder used to look up missing addresses
    private val geocoder: Geocoder =
        Geocoder
            .create()
            .withConfig(SizeLimitConfig(DefaultSizeLimits()))
            .withConfig(ApiConfig(context))
            .withConfig(DefaultConfig())

    /**
     * Keys compare exact Double values, so coordinates that differ in any digit are separate
     * entries.
     */
    data class LatLngKey(
        val latitude: Double,
        val longitude: Double
    ) {
        constructor(
            geoPoint: ApiLocation
        ) : this(geoPoint.latitude, geoPoint.longitude)
    }

    /**
     * Each cache holds at most 500 entries and evicts the least recently used.
     */
    private val addressCache = LruMemoryCache<LatLngKey, Address>(500)
    private val altitudeCache = LruMemoryCache<LatLngKey, Int>(500)

    private var onAltitudeUpdated: (() -> Unit)? = null
    private var onAddressUpdated: (() -> Unit)? = null

    /**
     * Returns cached data for a location.
     * Optionally triggers updates for altitude or address if data is missing.
     *
     * @param location The location to query
     * @param oa The OAX instance for API calls (null to not trigger updates)
     * @param allowGeocoderUpdate Whether to fetch address if missing
     * @param allowAltitudeUpdate Whether to fetch altitude if missing
     *
     * @return Pair of (Address?, Altitude?) - nulls mean the value is not cached yet
     */
    fun resolve(
        location: ApiLocation?,
        oa: OAX? = null,
        allowGeocoderUpdate: Boolean = false,
        allowAltitudeUpdate: Boolean = false
    ): Pair<Address?, Int?> {
        if (location == null) {
            return Pair(null, null)
        }

        val key = LatLngKey(location)

        // Get from cache or location
        var altitude = altitudeCache[key]
        // An altitude carried by the location is cached, so later lookups for the same coordinates
        // get it without a request. toInt() truncates, for example 412.9 becomes 412.
        if (altitude == null && location.hasAltitude()) {
            altitude = location.altitude.toInt()
            altitudeCache.put(key, altitude)
        }
        // The returned pair is what is cached now. Background results reach callers only through
        // the update callbacks, after which they call resolve again.
        val address = addressCache[key]

        // Trigger async updates if needed
        oa?.let { oax ->
            if (allowAltitudeUpdate && altitude == null) {
                oax.routing().loadElevation(location).async { result ->
                    result?.let {
                        // Results without altitude are not cached, so the next resolve with
                        // allowAltitudeUpdate asks again.
                        if (it.hasAltitude()) {
                            altitudeCache.put(key, it.altitude.toInt())
                            onAltitudeUpdated?.invoke()
                        }
                    }
                }
            }

            // Offline, the address lookup is skipped. A later resolve retries it.
            if (allowGeocoderUpdate && address == null && !NetworkUtils.isOffline(context)) {
                oax.util()
                    .block {
                        geocoder.geocode(GeocodeUtils.toLocation(location))
                    }
                    .async { geocodeResult ->
                        geocodeResult?.let {
                            addressCache.put(key, GeocodeUtils.toAddress(it))
                            onAddressUpdated?.invoke()
                        }
                    }
            }
        }

        return Pair(address, altitude)
    }

    /**
     * Sets callback for when altitude data becomes available.
     */
    fun setOnAltitudeUpdated(callback: (() -> Unit)?) {
        onAltitudeUpdated = callback
    }

    /**
     * Sets callback for when address data becomes available.
     */
    fun setOnAddressUpdated(callback: (() -> Unit)?) {
        onAddressUpdated = callback
    }

    fun putAltitude(
        location: ApiLocation?,
        altitude: Int
    ) {
        // A null location is ignored.
        location ?: return

        altitudeCache.put(LatLngKey(location), altitude)
    }

    fun putAddress(
        location: ApiLocation?,
        address: Address
    ) {
        location ?: return

        addressCache.put(LatLngKey(location), address)
    }

    /**
     * Caps passed to the geocoder through SizeLimitConfig.
     */
    class DefaultSizeLimits : SizeLimits {
        private val maxWidth = 5000
        private val maxHeight = 5000

        override fun maxWidth(): Int {
            return maxWidth
        }

        override fun maxHeight(): Int {
            return maxHeight
        }
    }
}
