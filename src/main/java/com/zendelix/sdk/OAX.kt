package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.UtilX
import com.zendelix.sdk.api.community.CommunityX
import com.zendelix.sdk.modules.BuddyBeaconModule
import com.zendelix.sdk.modules.ContentsModule
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.modules.RoutingModule

/**
 * The SDK's entry point for the app: helpers, the community (account) API, the project, content,
 * routing, navigation and the buddy beacon.
 */
public open class OAX(context: Context) : OABase(context) {

    public fun util(): UtilX = UtilX(this)

    public fun communityX(): CommunityX = CommunityX(this)

    public fun projectX(): ProjectModuleX = ProjectModuleX(this)

    public fun routing(): RoutingModule = RoutingModule(this)

    public fun contents(): ContentsModule = ContentsModule(this)

    public fun navigation(): NavigationModule = NavigationModule(this)

    public fun buddyBeacon(): BuddyBeaconModule = BuddyBeaconModule(this)
}
