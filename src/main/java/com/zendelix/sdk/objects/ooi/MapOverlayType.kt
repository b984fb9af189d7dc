package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/** A map overlay that suits an activity. */
public enum class MapOverlayType(@JvmField @JsonValue public val mRawValue: String) {
    HIKING("hiking"),
    CYCLING("cycling"),
    MTB("mtb");

    public companion object {
        /** null for an unknown value. */
        @JvmStatic
        @JsonCreator
        public fun from(rawValue: String?): MapOverlayType? = values().firstOrNull { it.mRawValue == rawValue }
    }
}
