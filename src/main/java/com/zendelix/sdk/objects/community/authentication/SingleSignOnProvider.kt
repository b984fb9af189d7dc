package com.zendelix.sdk.objects.community.authentication

/**
 * An outside account that can be used to log in.
 */
public enum class SingleSignOnProvider(@JvmField public val mRawValue: String) {
    GOOGLE("google");

    public companion object {
        /** null for an unknown value. */
        @JvmStatic
        public fun from(rawValue: String?): SingleSignOnProvider? = values().firstOrNull { it.mRawValue == rawValue }
    }
}
