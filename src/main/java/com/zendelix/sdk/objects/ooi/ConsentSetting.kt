package com.zendelix.sdk.objects.ooi

/**
 * The user's consents: attributes hold sections, sections options, options settings.
 */
public data class ConsentAttribute(val name: String, val sections: List<ConsentSection> = emptyList())

public data class ConsentSection(val options: List<ConsentOption> = emptyList())

public data class ConsentOption(val settings: List<ConsentSetting> = emptyList())

/** One consent by its key, and whether it is given. */
public data class ConsentSetting(val key: String, val value: Boolean = false) {
    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var setting: ConsentSetting) {
        public fun value(value: Boolean): Builder = apply { setting = setting.copy(value = value) }
        public fun build(): ConsentSetting = setting
    }
}
