package com.zendelix.sdk.api

import java.util.Base64
import java.util.Locale

/**
 * Values of the standard headers that the SDK sends with each request.
 */
public object HeaderHelper {

    /**
     * The device locales in their order of preference, each language tag followed by its bare
     * language, with falling q-weights: "de-DE,de;q=0.9,en-US;q=0.8,en;q=0.7".
     */
    @JvmStatic
    public fun acceptedLanguageHeaderValue(locales: List<Locale>): String {
        val tags = LinkedHashSet<String>()
        for (locale in locales) {
            if (locale.language.isEmpty()) continue
            tags.add(locale.toLanguageTag())
            tags.add(locale.language)
        }
        if (tags.isEmpty()) return "*"
        return tags.mapIndexed { index, tag ->
            val weight = maxOf(10 - index, 1)
            if (index == 0) tag else "$tag;q=${if (weight == 10) "1" else "0.$weight"}"
        }.joinToString(",")
    }

    /**
     * An Authorization the request already carries is kept (null here leaves it as it is). Otherwise
     * the SDK credentials ("user:password") are sent as Basic authorization, if there are any.
     */
    @JvmStatic
    public fun authorizationHeaderValue(credentials: String?, existingAuthorization: String?): String? {
        if (existingAuthorization != null || credentials.isNullOrEmpty()) return null
        return "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray(Charsets.UTF_8))
    }
}
