package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

/**
 * The settings of a user's account, such as those of the buddy beacon.
 */
public data class AccountSettings(val buddyBeacon: BuddyBeacon? = null) {

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var settings: AccountSettings) {
        public fun buddyBeacon(buddyBeacon: BuddyBeacon?): Builder = apply { settings = settings.copy(buddyBeacon = buddyBeacon) }
        public fun build(): AccountSettings = settings
    }
}

/**
 * The buddy beacon settings of an account: who may see the positions the user sent.
 */
public data class BuddyBeacon(val locationHistory: LocationHistory? = null) {

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var beacon: BuddyBeacon) {
        public fun locationHistory(locationHistory: LocationHistory?): Builder = apply { beacon = beacon.copy(locationHistory = locationHistory) }
        public fun build(): BuddyBeacon = beacon
    }

    public enum class LocationHistory(@JvmField @JsonValue public val mRawValue: String) {
        ALWAYS_VISIBLE("alwaysVisible"),
        NEVER_VISIBLE("neverVisible"),
        VISIBLE_WHILST_SENDING("visibleWhilstSending");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): LocationHistory? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
