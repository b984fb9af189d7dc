package com.zendelix.sdk.api.sync

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.items
import com.zendelix.sdk.api.userRequest
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.transform

/**
 * The logged-in user's content of one kind (every kind for a null type) that the API server keeps:
 * what the user wrote or takes part in. Nothing while nobody is logged in.
 */
public class UserContentRepository internal constructor(private val sdk: OAX, private val type: OoiType?) {

    /** How many there are. */
    public val countRequest: BaseRequest<Int>
        get() = request(null, true, 0).transform { it.path("totalCount").asInt() }

    /** Their snippets; with a label, only those that have it (or lack it, without withLabel). */
    public fun loadSnippets(label: Label?, withLabel: Boolean): BaseRequest<List<OoiSnippet>> =
        request(label, withLabel, null).transform { answer ->
            answer.items(OoiSnippet::class.java)
        }

    private fun request(label: Label?, withLabel: Boolean, count: Int?): BaseRequest<JsonNode> {
        val url = sdk.configuration.apiServer.url("community/user/contents")
        type?.let { url.addQueryParameter("type", it.mRawValue) }
        label?.let { url.addQueryParameter(if (withLabel) "label" else "withoutLabel", it.mRawValue) }
        count?.let { url.addQueryParameter("count", it.toString()) }
        return ApiRequest<JsonNode>(sdk, { sdk.userRequest(url.build()) }, ApiRequest.typeOf(JsonNode::class.java), ApiRequest.noCache())
            .also { it.owner = sdk }
    }
}

/** The logged-in user's purchases: the subscriptions of the membership. */
public class PurchasesRepository internal constructor(private val profile: UserProfileRepository) {

    public val countRequest: BaseRequest<Int>
        get() = profile.load(UserProfileRepository.userProfileDefaultLocalId())!!.transform { it.membership?.subscriptions?.size ?: 0 }
}

/**
 * The buddy beacons the user follows, by id. A sync tells the observers of each to load its
 * positions anew.
 */
public class BuddyBeaconRepository internal constructor(private val sdk: OAX) {

    private val preferences = sdk.context.getSharedPreferences("com.zendelix.sdk.buddy_beacons", Context.MODE_PRIVATE)

    public fun follow(beaconId: String) {
        preferences.edit().putStringSet(FOLLOWED, followed() + beaconId).apply()
    }

    public fun followed(): Set<String> = preferences.getStringSet(FOLLOWED, null).orEmpty()

    internal fun sync() {
        followed().forEach { Repository.Broadcast.sendUpdate(sdk.context, Repository.Type.BUDDY_BEACON, it) }
    }

    private companion object {
        const val FOLLOWED = "followed"
    }
}
