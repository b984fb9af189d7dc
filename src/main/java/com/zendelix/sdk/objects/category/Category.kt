package com.zendelix.sdk.objects.category

/**
 * A content category, e.g. "Hiking trail".
 */
public data class Category(val id: String, val title: String? = null)
