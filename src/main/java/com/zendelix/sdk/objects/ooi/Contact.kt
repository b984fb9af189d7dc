package com.zendelix.sdk.objects.ooi

/**
 * How to reach a person or place.
 */
public data class Contact(val email: String? = null)
