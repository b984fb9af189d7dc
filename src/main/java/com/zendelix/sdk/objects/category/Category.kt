package com.zendelix.sdk.objects.category

import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.MapOverlayType

/**
 * A content category, e.g. "Hiking trail".
 */
public open class Category(
    public val id: String,
    public val title: String? = null,
    public val icon: IdObject? = null,
    /** The map overlays that suit the category's activity. */
    public val mapOverlays: List<MapOverlayType>? = null
) {

    override fun equals(other: Any?): Boolean =
        other is Category && other.javaClass == javaClass && other.id == id && other.title == title

    override fun hashCode(): Int = 31 * id.hashCode() + (title?.hashCode() ?: 0)

    override fun toString(): String = "Category(id=$id, title=$title)"
}
