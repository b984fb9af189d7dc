package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * A paid membership of the user: which payed content it is for, its state, and where it was
 * bought (store, and the app or site that sold it).
 */
public data class Subscription(
    val payedContentId: String? = null,
    val status: Status? = null,
    val platform: Platform? = null,
    /** The id of the app or site that sold it, e.g. a project id. */
    val buyPlace: String? = null,
    val buyPlaceDisplayName: String? = null
) {

    public enum class Status(@JvmField @JsonValue public val mRawValue: String) {
        ACTIVE("active"),
        CANCELLED("cancelled");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): Status? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }

    public enum class Platform(@JvmField @JsonValue public val mRawValue: String) {
        GOOGLE_PLAY_BILLING("googlePlayBilling"),
        APPLE_STORE("appleStore");

        public companion object {
            /** null for an unknown value, e.g. a purchase on the web. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): Platform? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
