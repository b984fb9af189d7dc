package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.UtilX
import com.zendelix.sdk.api.community.CommunityX

/**
 * The SDK's entry point for the app: helpers and the community (account) API.
 */
public open class OAX(context: Context) : OABase(context) {

    public fun util(): UtilX = UtilX(this)

    public fun communityX(): CommunityX = CommunityX(this)
}
