package com.zendelix.sdk.utils

/** Helpers for texts made of parts. */
public object UriBuilder {

    /** The tokens joined by the separator, e.g. "a, b"; null tokens are left out. */
    @JvmStatic
    public fun joinTokens(separator: String, tokens: List<String?>): String = tokens.filterNotNull().joinToString(separator)
}
