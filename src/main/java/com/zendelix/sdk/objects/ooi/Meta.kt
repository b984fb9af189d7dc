package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * Editorial data of a content object.
 */
public data class Meta(val workflow: WorkflowState? = null) {

    /** Where the object stands in the editorial workflow. */
    public enum class WorkflowState(@JvmField @JsonValue public val mRawValue: String) {
        PUBLISHED("published");

        public companion object {
            /** null for an unknown or missing value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): WorkflowState? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
