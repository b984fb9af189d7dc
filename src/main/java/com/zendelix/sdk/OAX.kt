package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.UtilX
import com.zendelix.sdk.api.community.CommunityX
import com.zendelix.sdk.modules.ProjectModuleX

/**
 * The SDK's entry point for the app: helpers, the community (account) API and the project.
 */
public open class OAX(context: Context) : OABase(context) {

    public fun util(): UtilX = UtilX(this)

    public fun communityX(): CommunityX = CommunityX(this)

    public fun projectX(): ProjectModuleX = ProjectModuleX(this)
}
