package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * Editorial data of a content object: its workflow state, author, source (the organisation it
 * comes from), what may be done with it, and when it was changed.
 */
public data class Meta(
    val workflow: WorkflowState? = null,
    val author: Author? = null,
    val source: Source? = null,
    val permissions: Set<Permission>? = null,
    val timestamp: Timestamp? = null
) {

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var meta: Meta) {
        public fun author(author: Author?): Builder = apply { meta = meta.copy(author = author) }
        public fun source(source: Source?): Builder = apply { meta = meta.copy(source = source) }
        public fun permissions(permissions: Set<Permission>?): Builder = apply { meta = meta.copy(permissions = permissions) }
        public fun workflow(workflow: WorkflowState?): Builder = apply { meta = meta.copy(workflow = workflow) }
        public fun build(): Meta = meta
    }

    /** The organisation a content object comes from. */
    public data class Source(val id: String? = null, val name: String? = null)

    /** When the object was created and changed last, as the API's ISO 8601 texts. */
    public data class Timestamp(val lastModifiedAt: String? = null, val createdAt: String? = null)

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

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(Meta())
    }
}
