/*
 * Holds a know-how page's title and teaser as an immutable value; its builder gathers the optional
 * fields, each left null unless set.
 */
package com.zendelix.sdk.objects.ooi.snippet

import com.zendelix.sdk.objects.IdObject

/**
 * A page of know-how (e.g. a survey or help page) with its teaser.
 */
public data class KnowledgePageSnippet(
    val title: String? = null,
    val teaserTitle: String? = null,
    val teaserText: String? = null,
    val teaserImage: IdObject? = null
) {

    /**
     * Reusable: each build creates a new snippet from the current fields, so setters called after
     * a build do not change snippets already built.
     */
    public class Builder internal constructor() {
        private var title: String? = null
        private var teaserTitle: String? = null
        private var teaserText: String? = null
        private var teaserImage: IdObject? = null

        public fun title(title: String?): Builder = apply { this.title = title }

        public fun teaserTitle(teaserTitle: String?): Builder = apply { this.teaserTitle = teaserTitle }

        public fun teaserText(teaserText: String?): Builder = apply { this.teaserText = teaserText }

        public fun teaserImage(teaserImage: IdObject?): Builder = apply { this.teaserImage = teaserImage }

        public fun build(): KnowledgePageSnippet = KnowledgePageSnippet(title, teaserTitle, teaserText, teaserImage)
    }

    public companion object {
        /**
         * Public entry point, since the builder's constructor is internal to the module.
         */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
