package com.zendelix.sdk.objects.community.share

/**
 * Content that can be shared as a link.
 */
public data class ShareableObject(val id: String? = null, val url: String)
