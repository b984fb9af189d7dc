package com.zendelix.showcase.community.mypage

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import formatting.Formatter

/** What a button of my page asks for. */
enum class MyPageAction {
    OPEN_BASKETS,
    OPEN_CHALLENGES,
    OPEN_SOCIAL_GROUPS,
    OPEN_IMAGES,
    SCROLL_TO_CONTRIBUTIONS,
    OPEN_FACILITY_LOCATIONS,
    OPEN_DOWNLOADS,
    OPEN_TRACKS,
    OPEN_PLANS,
    OPEN_ROUTES,
    OPEN_POIS,
    OPEN_CONDITIONS,
    OPEN_COMMENTS,
    OPEN_TEAM_ACTIVITIES,
    OPEN_MEMBERSHIP_PAGE,
    OPEN_PURCHASES
}

/** Hears the actions of my page's buttons. */
fun interface MyPageListener {
    fun onAction(action: MyPageAction)
}

/** A part of my page: it reports its buttons' actions and shows what fits the user (null: nobody logged in). */
interface MyPageSection {
    fun setListener(listener: MyPageListener?)

    fun updateContent(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, user: User?, syncStatus: SyncStatus)
}
