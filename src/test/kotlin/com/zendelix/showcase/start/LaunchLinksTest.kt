/*
 * Launches MainActivity with push and deep-link intents and checks which screen ends up current. A
 * push carries its link in the "click_action" extra, and that link is ignored when Android
 * relaunches the activity from history. Viewranger merge links work with both schemes, but only
 * with the merge path and a token; otherwise the start screen stays.
 */
package com.zendelix.showcase.start

import android.content.Intent
import android.net.Uri
import app.content.DiscoverFragment
import app.content.OoiListFragment
import app.content.WebViewFragment
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchLinksTest : AppTestBase() {

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun pushClickActionOpensItsScreenButNotWhenRelaunchedFromHistory() {
        // A MAIN intent whose click_action extra names an oois link.
        val push = Intent(Intent.ACTION_MAIN).putExtra("click_action", "thueringerwald://oois/31950312")
        val list = launch(push).get().current() as OoiListFragment
        // The id from the link reaches the list's arguments as the "ids" list inside the "query"
        // bundle.
        assertEquals(listOf("31950312"), list.requireArguments().getBundle("query")!!.getStringArrayList("ids"))

        // addFlags changes push itself; with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY the click action
        // is skipped and Discover shows.
        assertTrue(launch(push.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get().current() is DiscoverFragment)
    }

    @Test
    fun viewrangerMergeLinksOpenTheMergePageOnlyWithTokenAndMergePath() {
        for (link in listOf("thueringerwald://viewranger/merge?token=t-42", "thueringerwaldvr://viewranger/merge?token=t-42")) {
            val activity = launch(view(link)).get()
            idleUntil { activity.current() is WebViewFragment }
            // The page URL is the server base plus the merge page, with the token passed through
            // and createAccount=false.
            assertEquals(server.baseUrl() + "community/viewranger/merge.html?token=t-42&createAccount=false",
                activity.current()!!.requireArguments().getString("url"))
        }
        // The first link lacks a token, and the second has a token but the link path instead of
        // merge, so neither opens the page.
        for (link in listOf("thueringerwald://viewranger/merge", "thueringerwaldvr://viewranger/link?token=t-42")) {
            val activity: MainActivity = launch(view(link)).get()
            assertTrue(activity.current() is DiscoverFragment)
        }
    }
}
