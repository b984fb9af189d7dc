package com.zendelix.sdk.objects.geojson.edit

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * How a part of a path came about.
 */
public enum class InputType(@JvmField @JsonValue public val mRawValue: String) {
    RECORDED("recorded"),
    MANUAL("manual"),
    ROUTING("routing"),
    GPX("gpx");

    public companion object {
        /** null for an unknown or missing value. */
        @JvmStatic
        @JsonCreator
        public fun from(rawValue: String?): InputType? = values().firstOrNull { it.mRawValue == rawValue }
    }
}
