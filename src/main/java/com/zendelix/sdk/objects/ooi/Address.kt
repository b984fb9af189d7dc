/*
 * Holds a postal address. Its five named fields make up the data class, while Jackson collects any
 * other JSON keys into a side map and writes them back out as top-level keys. The builder carries
 * that map next to the address, because copy() does not carry it.
 */
package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter

/**
 * A postal address. Values of other keys (e.g. "county", "state", "title") are kept by name.
 */
public data class Address(
    val street: String? = null,
    val housenumber: String? = null,
    val zipcode: String? = null,
    val town: String? = null,
    val country: String? = null
) {
    /**
     * This is declared outside the primary constructor, so equals, hashCode, toString and copy
     * ignore it. Two addresses that differ only here compare equal, and every copy starts with an
     * empty map.
     */
    private var values: Map<String, Any?> = emptyMap()

    /** The value of another key; null when absent. */
    public fun get(key: String): Any? = values[key]

    @JsonAnyGetter
    private fun anyValues(): Map<String, Any?> = values

    @JsonAnySetter
    private fun setValue(key: String, value: Any?) {
        values = values + (key to value)
    }

    public fun newBuilder(): Builder = Builder(this, values)

    public class Builder internal constructor(private var address: Address, private var values: Map<String, Any?>) {
        public fun street(street: String?): Builder = apply { address = address.copy(street = street) }
        public fun housenumber(housenumber: String?): Builder = apply { address = address.copy(housenumber = housenumber) }
        public fun zipcode(zipcode: String?): Builder = apply { address = address.copy(zipcode = zipcode) }
        public fun town(town: String?): Builder = apply { address = address.copy(town = town) }
        public fun country(country: String?): Builder = apply { address = address.copy(country = country) }

        /** Sets the value of another key; null removes it. */
        public fun set(key: String, value: Any?): Builder = apply { values = if (value == null) values - key else values + (key to value) }

        // copy() leaves the extra keys empty, so they are set on the new copy; the builder's own
        // address never gets them.
        public fun build(): Address = address.copy().also { it.values = values }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(Address(), emptyMap())
    }
}
