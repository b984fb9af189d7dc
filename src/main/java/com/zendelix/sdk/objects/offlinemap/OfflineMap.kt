package com.zendelix.sdk.objects.offlinemap

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.project.map.BaseMapStyle

/**
 * A map stored on the device for use without network: which base map, and the areas it covers.
 */
public data class OfflineMap(
    val id: String,
    val title: String? = null,
    val mapConfig: MapConfig? = null,
    val boundingBoxes: List<BoundingBox> = emptyList()
) {
    /** The base map by its name, and its style. */
    public data class MapConfig(val name: String, val style: BaseMapStyle.Name? = null)
}
