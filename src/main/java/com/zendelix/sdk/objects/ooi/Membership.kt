package com.zendelix.sdk.objects.ooi

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * A user's membership: level 0 is free, 1 pro, 2 and up pro plus; and the subscriptions behind it.
 */
public data class Membership(val level: Int = 0, val subscriptions: List<Subscription>? = null) {

    @get:JsonIgnore
    val isProUser: Boolean
        get() = level > 0
}
