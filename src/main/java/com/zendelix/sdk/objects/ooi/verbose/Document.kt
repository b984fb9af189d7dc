package com.zendelix.sdk.objects.ooi.verbose

/**
 * A file attached to content (e.g. a PDF).
 */
public data class Document(val id: String, val title: String? = null)
