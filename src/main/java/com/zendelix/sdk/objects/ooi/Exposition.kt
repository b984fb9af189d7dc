package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/** A compass direction, e.g. the one a slope faces or the wind comes from. */
public enum class Exposition(@JvmField @JsonValue public val mRawValue: String) {
    NORTH("N"), NORTH_EAST("NE"), EAST("E"), SOUTH_EAST("SE"), SOUTH("S"), SOUTH_WEST("SW"), WEST("W"), NORTH_WEST("NW");

    public companion object {
        /** null for an unknown value. */
        @JvmStatic
        @JsonCreator
        public fun from(rawValue: String?): Exposition? = values().firstOrNull { it.mRawValue == rawValue }
    }
}
