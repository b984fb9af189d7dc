package com.zendelix.sdk.api.sync.query

import com.zendelix.sdk.objects.ooi.Label

/**
 * Which of the user's tours a repository query selects: those having each of [labels] and none of
 * [withoutLabels].
 */
public class ToursRepositoryQuery private constructor(public val labels: Set<Label>, public val withoutLabels: Set<Label>) {

    public class Builder internal constructor() {
        private val labels = mutableSetOf<Label>()
        private val withoutLabels = mutableSetOf<Label>()

        public fun havingLabel(label: Label): Builder = apply { labels.add(label) }

        public fun notHavingLabel(label: Label): Builder = apply { withoutLabels.add(label) }

        public fun build(): ToursRepositoryQuery = ToursRepositoryQuery(labels.toSet(), withoutLabels.toSet())
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
