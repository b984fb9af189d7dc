package geocoding

import android.location.Location

/**
 * Asks its address sources in the order they were added; the first address found is the answer.
 */
class AddressResolver private constructor() {

    private val providers = mutableListOf<AddressProvider>()

    fun add(provider: AddressProvider): AddressResolver = apply { providers.add(provider) }

    /** The address at the position; null when no source has one. Blocking. */
    fun resolve(location: Location): ResolvedAddress? = providers.firstNotNullOfOrNull { it.resolve(location) }

    companion object {
        @JvmStatic
        fun create(): AddressResolver = AddressResolver()
    }
}
