package com.zendelix.sdk.objects.ooi

/**
 * A postal address.
 */
public data class Address(
    val street: String? = null,
    val zipCode: String? = null,
    val town: String? = null,
    val country: String? = null
)
