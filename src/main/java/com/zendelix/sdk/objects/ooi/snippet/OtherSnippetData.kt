/*
 * Base type for what an other-snippet stands for, set up so Jackson picks the subclass from the
 * JSON "type" property. Each subclass returns a fixed Type, whose raw value Jackson writes as that
 * property, because EXISTING_PROPERTY makes the class itself supply it.
 */
package com.zendelix.sdk.objects.ooi.snippet

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonValue

/**
 * What an [OtherSnippet] stands for; its [type] names the kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes(JsonSubTypes.Type(value = OfflineMapSnippetData::class, name = "offlineMap"))
public abstract class OtherSnippetData {

    public abstract val type: Type

    public enum class Type(@JvmField @JsonValue public val mRawValue: String) {
        /**
         * This raw value matches the subtype name registered above for OfflineMapSnippetData.
         */
        OFFLINE_MAP("offlineMap"),
        SEGMENT("segment"),
        SEGMENT_POINT("segmentPoint");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): Type? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
