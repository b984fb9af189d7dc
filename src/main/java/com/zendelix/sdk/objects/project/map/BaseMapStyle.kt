package com.zendelix.sdk.objects.project.map

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * The looks a base map comes in.
 */
public class BaseMapStyle private constructor() {

    public enum class Name(@JvmField @JsonValue public val mRawValue: String) {
        SUMMER("summer"),
        WINTER("winter");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): Name? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
