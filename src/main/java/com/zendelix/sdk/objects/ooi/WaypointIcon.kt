package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * The icon of a waypoint, by its name.
 */
public data class WaypointIcon(val name: Name) {

    public enum class Name(@JvmField @JsonValue public val mRawValue: String) {
        FLAG("flag");

        public companion object {
            /** null for an unknown or missing value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): Name? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
