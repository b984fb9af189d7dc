package geocoding

import android.location.Location

/**
 * Finds the address at a position through the address sources that its configs add, asked in
 * the order they were added.
 */
class Geocoder private constructor() {

    private val resolver = AddressResolver.create()

    fun withConfig(config: GeocoderConfig): Geocoder = apply { config.configure(resolver) }

    /** The address at the position; null when no source has one. Blocking. */
    fun geocode(location: Location): ResolvedAddress? = resolver.resolve(location)

    companion object {
        @JvmStatic
        fun create(): Geocoder = Geocoder()
    }
}

/** Adds to a geocoder what it may use. */
interface GeocoderConfig {
    fun configure(resolver: AddressResolver)
}

/** The last resort: a position is named by its coordinates. */
class DefaultConfig : GeocoderConfig {
    override fun configure(resolver: AddressResolver) {
        resolver.add(FallbackAddressProvider())
    }
}

/** The largest area (m) an address may stand for. */
interface SizeLimits {
    fun maxWidth(): Int
    fun maxHeight(): Int
}

/** Holds the size limits of the geocoder's answers; the sources added here have none to apply. */
class SizeLimitConfig(val limits: SizeLimits) : GeocoderConfig {
    override fun configure(resolver: AddressResolver) {}
}
