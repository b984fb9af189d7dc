package com.zendelix.sdk.objects.ooi.verbose

/**
 * A file attached to content (e.g. a PDF), with the name it is saved under.
 */
public data class Document(val id: String, val title: String? = null, val fileName: String? = null)
