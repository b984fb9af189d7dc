package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OABase
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.HeaderHelper
import com.zendelix.sdk.objects.ooi.verbose.User
import okhttp3.Request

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
        return ApiRequest(
            sdk,
            request@{
                val credentials = OABase.storedCredentials(sdk.context) ?: return@request null
                Request.Builder()
                    .url(sdk.configuration.apiServer.url("community/user/profile").build())
                    .header("Authorization", HeaderHelper.authorizationHeaderValue(credentials, null)!!)
                    .build()
            },
            ApiRequest.typeOf(User::class.java),
            ApiRequest.noCache()
        )
    }

    public companion object {
        @JvmStatic
        public fun userProfileDefaultLocalId(): String = "local_user_profile"
    }
}
