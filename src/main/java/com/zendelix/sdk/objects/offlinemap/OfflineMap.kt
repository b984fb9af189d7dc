package com.zendelix.sdk.objects.offlinemap

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.project.map.BaseMapStyle

/**
 * A map stored on the device for use without network: which base map, the areas it covers, and
 * the devices (by their unique id) that hold it.
 */
public data class OfflineMap(
    val id: String,
    val title: String? = null,
    val mapConfig: MapConfig? = null,
    val boundingBoxes: List<BoundingBox> = emptyList(),
    val devices: List<String> = emptyList()
) {
    /** The base map by its name, and its style. */
    public data class MapConfig(val name: String, val style: BaseMapStyle.Name? = null)

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var map: OfflineMap) {
        public fun title(title: String?): Builder = apply { map = map.copy(title = title) }

        public fun devices(devices: List<String>): Builder = apply { map = map.copy(devices = devices) }

        public fun build(): OfflineMap = map
    }
}
