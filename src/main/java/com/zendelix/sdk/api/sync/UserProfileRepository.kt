package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.userRequest
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The profile of the logged-in user.
 */
public class UserProfileRepository internal constructor(private val sdk: OAX) : Repository<User>(Type.USER_PROFILE) {

    /**
     * For the default local id: the logged-in user from the server, or null while nobody is
     * logged in (no stored credentials) or the server refuses them. Other ids: no request.
     */
    override fun load(id: String?): BaseRequest<User>? {
        if (id != userProfileDefaultLocalId()) return null
        return ApiRequest(sdk, { sdk.userRequest(url()) }, ApiRequest.typeOf(User::class.java), ApiRequest.noCache())
    }

    /** Saves the user's account settings on the server; yields the saved profile and tells its observers. */
    override fun update(item: User): BaseRequest<User> = object : BaseRequest<User>() {
        override fun execute(): User? =
            ApiRequest<User>(sdk, { sdk.userRequest(url()) { put(ApiRequest.json(item)) } }, ApiRequest.typeOf(User::class.java), ApiRequest.noCache())
                .execute()
                ?.also { Broadcast.sendUpdate(sdk.context, type, userProfileDefaultLocalId()) }
    }

    private fun url() = sdk.configuration.apiServer.url("community/user/profile").build()

    public companion object {
        @JvmStatic
        public fun userProfileDefaultLocalId(): String = "local_user_profile"
    }
}
