package com.zendelix.sdk.objects.geojson.edit

/** The kind of way a part of a route runs on, by the raw value of its feature's "waytype". */
public enum class WayType(@JvmField public val mRawValue: String) {
    UNKNOWN("unknown"),
    ASPHALT("asphalt"),
    WAY("way"),
    PATH("path"),
    GRAVEL("gravel"),
    WITHOUT_WAY("withoutWay"),
    CARRY("carry"),
    STREET("street"),
    FERRY("ferry"),
    LIFT("lift"),
    FERRATA("ferrata"),
    MOUNTAINEERING("mountaineering"),
    CHAIN("chain");

    public companion object {
        /** null for an unknown value. */
        @JvmStatic
        public fun from(rawValue: String?): WayType? = values().firstOrNull { it.mRawValue == rawValue }
    }
}
