package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * What a user may do with content of a kind (the values ending in "Of"), or with one content
 * object (the others).
 */
public enum class Permission(@JvmField @JsonValue public val mRawValue: String) {
    VIEW_OF("viewOf"),
    CREATE_OF("createOf"),
    VIEW("view"),
    CREATE("create"),
    PUBLISH("publish");

    public companion object {
        /** null for an unknown value. */
        @JvmStatic
        @JsonCreator
        public fun from(rawValue: String?): Permission? = values().firstOrNull { it.mRawValue == rawValue }
    }
}
