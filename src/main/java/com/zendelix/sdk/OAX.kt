package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.UtilX
import com.zendelix.sdk.api.community.CommunityX
import com.zendelix.sdk.modules.BuddyBeaconModule
import com.zendelix.sdk.modules.ContentsModule
import com.zendelix.sdk.modules.MapModule
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.PlatformDataModule
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.modules.RoutingModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

/**
 * The SDK's entry point for the app: helpers, the community (account) API, the project, content,
 * routing, navigation, maps and the buddy beacon. Its coroutines run on the main thread until [cancel].
 */
public open class OAX(context: Context) : OABase(context), CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    /** Also cancels the coroutines launched in this entry point. */
    override fun cancel() {
        super.cancel()
        coroutineContext.cancelChildren()
    }

    public fun util(): UtilX = UtilX(this)

    public fun communityX(): CommunityX = CommunityX(this)

    public fun projectX(): ProjectModuleX = ProjectModuleX(this)

    public fun routing(): RoutingModule = RoutingModule(this)

    public fun contents(): ContentsModule = ContentsModule(this)

    public fun navigation(): NavigationModule = NavigationModule(this)

    public fun map(): MapModule = MapModule(this)

    public fun platformData(): PlatformDataModule = PlatformDataModule(this)

    public fun buddyBeacon(): BuddyBeaconModule = BuddyBeaconModule(this)
}
