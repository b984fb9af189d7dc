package com.zendelix.sdk.objects.ooi.verbose

/**
 * An image of a content object.
 */
public data class Image(val id: String, val title: String? = null)
