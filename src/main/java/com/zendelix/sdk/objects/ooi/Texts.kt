package com.zendelix.sdk.objects.ooi

/**
 * The texts of a content object: the short teaser and the long description.
 */
public data class Texts(val short: String? = null, val long: String? = null) {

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
