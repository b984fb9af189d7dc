/*
 * Describes who wrote a content object as an immutable data class. It is filled through a builder
 * that starts from an all-null Author and swaps in a new copy on each setter call, so a later call
 * for the same field wins.
 */
package com.zendelix.sdk.objects.ooi

/**
 * Who wrote a content object: the user's id, name and profile image, and the author's workflow state.
 */
public data class Author(
    val id: String? = null,
    val workflow: Meta.WorkflowState? = null,
    val profileImageId: String? = null,
    val name: String? = null,
    val labels: Set<Label>? = null
) {

    /**
     * Author has no newBuilder, so a builder always starts empty rather than from an existing
     * author.
     */
    public class Builder internal constructor() {
        private var author = Author()

        public fun id(id: String?): Builder = apply { author = author.copy(id = id) }
        public fun workflow(workflow: Meta.WorkflowState?): Builder = apply { author = author.copy(workflow = workflow) }
        public fun profileImageId(profileImageId: String?): Builder = apply { author = author.copy(profileImageId = profileImageId) }
        public fun name(name: String?): Builder = apply { author = author.copy(name = name) }
        public fun labels(labels: Set<Label>?): Builder = apply { author = author.copy(labels = labels) }
        public fun build(): Author = author
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
