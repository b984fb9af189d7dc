package com.zendelix.sdk.objects.ooi

/**
 * The texts of a content object: the short teaser, the long description and the editors' notes on
 * the way, its start and end, terms, tips, safety, equipment and more.
 */
public data class Texts(
    val short: String? = null,
    val long: String? = null,
    val directions: String? = null,
    val startingPoint: String? = null,
    val destination: String? = null,
    val terms: String? = null,
    val tip: String? = null,
    val safetyGuidelines: String? = null,
    val equipment: String? = null,
    val additionalInformation: String? = null
) {

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var texts: Texts) {
        public fun shortText(shortText: String?): Builder = apply { texts = texts.copy(short = shortText) }
        public fun build(): Texts = texts
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(Texts())
    }
}
