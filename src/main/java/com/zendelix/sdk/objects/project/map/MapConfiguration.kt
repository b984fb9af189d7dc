package com.zendelix.sdk.objects.project.map

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.annotation.Nulls

/**
 * The base maps of the project that the user may use, the first being the default.
 */
public data class MapConfiguration(val maps: List<BaseMap> = emptyList()) {

    /**
     * A base map: its name, title, the vector sources its data comes from, and the URLs of its
     * styles by style name (the first being the default).
     */
    public data class BaseMap(
        val name: String,
        val title: String? = null,
        val vectorSources: List<VectorSource> = emptyList(),
        val styles: Map<String, String> = emptyMap()
    )

    /** A vector tile source of a map and the data sets it holds; data sets unknown here are left out. */
    public data class VectorSource(
        val url: String? = null,
        @JsonSetter(contentNulls = Nulls.SKIP)
        val sources: List<DataSource> = emptyList()
    )

    /** A data set of a vector source. */
    public enum class DataSource(@JvmField @JsonValue public val mRawValue: String) {
        OSM("osm"),
        CONTOURS("contours");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): DataSource? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
