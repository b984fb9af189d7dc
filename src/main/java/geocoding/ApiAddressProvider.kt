/*
 * Resolves an address with a blocking request to the server's address lookup. The position is
 * converted to the SDK's location type, and the result's title, street, postal code, town and
 * country are copied into a ResolvedAddress. A null response gives null, so the resolver asks its
 * next source. ApiConfig adds this provider to a resolver.
 */
package geocoding

import android.content.Context
import android.location.Location
import app.extensions.GeocodeUtils
import app.extensions.title
import com.zendelix.sdk.OAX

/**
 * Addresses from the API server, asked before the last resort.
 */
class ApiAddressProvider(context: Context) : AddressProvider {

    private val oax = OAX(context.applicationContext)

    override fun resolve(location: Location): ResolvedAddress? =
        oax.routing().loadAddress(GeocodeUtils.toApiLocation(location)).execute()?.let {
            ResolvedAddress(location, it.title, it.street, it.zipcode, it.town, it.country)
        }
}

/** Adds the API server's addresses. */
class ApiConfig(private val context: Context) : GeocoderConfig {
    override fun configure(resolver: AddressResolver) {
        resolver.add(ApiAddressProvider(context))
    }
}
