/*
 * Adds a community section and, when it applies, an account section for a user, and removes both
 * when the user is null. updateContent appends a header and three buttons right away, then
 * requests the purchase count. In that callback, bindAccountSection may append a second header
 * with membership and purchases items. addedButtonCount counts every child appended here, headers
 * and text items included, so the removal loop can strip them all from the end.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import billing.ProAccess
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageSection
import formatting.Formatter

/**
 * Community and account buttons shown for a logged-in user.
 */
class MyPageLowerAdditionalButtonsView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) : MyPageButtonsBaseView(context, attrs), MyPageSection {

    private var listener: MyPageListener? = null
    override fun setListener(listener: MyPageListener?) {
        this.listener = listener
    }

    /**
     * 0 means nothing is appended; any other value stops updateContent from adding the community
     * section again.
     */
    private var addedButtonCount = 0

    override fun updateContent(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, user: User?, syncStatus: SyncStatus) {
        if (user != null) {
            if (addedButtonCount == 0) {
                addHeader(R.string.community, showSeparator = true, roundBorders = true)
                // Headers are counted too, because removal goes by child views and not by buttons.
                addedButtonCount++

                //region Contributions
                addButton(R.string.contributions, com.zendelix.thueringerwald.R.drawable.ic_comment_24dp).also {
                    it.setOnClickListener {
                        listener?.onAction(MyPageAction.OPEN_COMMENTS)
                    }
                }
                addedButtonCount++
                //endregion

                //region Social groups
                addButton(R.string.groups, com.zendelix.thueringerwald.R.drawable.ic_social_groups_24dp).also {
                    it.setOnClickListener {
                        listener?.onAction(MyPageAction.OPEN_SOCIAL_GROUPS)
                    }
                }
                addedButtonCount++
                //endregion

                //region Team activities
                addButton(R.string.community_teamActivities, com.zendelix.thueringerwald.R.drawable.ic_teamactivity).also {
                    it.setOnClickListener {
                        listener?.onAction(MyPageAction.OPEN_TEAM_ACTIVITIES)
                    }
                }
                // The account section, if any, arrives later from the purchase-count callback and
                // raises the counter further.
                addedButtonCount++
                //endregion

                RepositoryManager.instance(context.applicationContext).purchases.countRequest.async { count ->
                    bindAccountSection(this, user, count)
                }
            }
        } else {
            // For example, 4 community children plus an account header and 2 items give 7, and all
            // 7 are removed from the end.
            while (addedButtonCount > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                addedButtonCount--
            }
            addedButtonCount = 0
        }
    }

    init {
        resetButtons()
    }

    private fun resetButtons() {
        // Only resets state; no views are added until updateContent receives a user.
        visibility = VISIBLE
        addedButtonCount = 0
    }

    //region Bind functions
    private fun bindAccountSection(buttonsView: MyPageLowerAdditionalButtonsView, user: User, count: Int?) {
        // A null membership counts as not pro.
        val showMembershipSection = ProAccess.isOfflineAvailable(buttonsView.context) || user.membership?.isProUser ?: false
        val purchasesPresent = (count ?: 0) > 0

        // With neither membership nor purchases, not even the header is added.
        if (!showMembershipSection && !purchasesPresent) {
            return
        }

        //region Header
        buttonsView.addHeader(R.string.community_myAccount, showSeparator = true, roundBorders = true)
        // Counted like the buttons, so the header is removed on logout as well.
        buttonsView.addedButtonCount++
        //endregion

        //region Membership
        if (showMembershipSection) {
            buttonsView.addTextItem(R.string.community_myPayments)
                .setOnClickListener {
                    listener?.onAction(MyPageAction.OPEN_MEMBERSHIP_PAGE)
                }
            buttonsView.addedButtonCount++
        }
        //endregion

        //region Purchases
        if (purchasesPresent) {
            buttonsView.addTextItem(R.string.community_purchases)
                .also {
                    it.setOnClickListener {
                        listener?.onAction(MyPageAction.OPEN_PURCHASES)
                    }
                }
            buttonsView.addedButtonCount++
        }
        //endregion

    }
    //endregion
}
