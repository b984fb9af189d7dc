/*
 * Checks the two entries in the drawer header of MainActivity and the pro-membership entry. The
 * login button opens the community screen directly. Focusing the search field starts an activity
 * whose intent the test delivers back, and that opens the search screen. For a logged-in user, the
 * pro entry becomes visible and opens the membership sheet.
 */
package com.zendelix.showcase.start

import android.view.View
import android.widget.EditText
import androidx.core.view.GravityCompat
import app.content.CommunityFragment
import app.content.SearchModuleFragment
import app.obbetro.ObbeTroSheet
import com.zendelix.showcase.AppTestBase
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DrawerHeaderTest : AppTestBase() {

    @Test
    fun loginButtonOpensTheCommunityAndTheSearchFieldOnFocusOpensTheSearch() {
        val controller = launch()
        val activity = controller.get()

        // The login tap replaces the current fragment without any intent round trip.
        activity.loginButton.performClick()
        assertTrue(activity.current() is CommunityFragment)

        activity.drawerLayout.openDrawer(GravityCompat.START, false)
        // Focusing the field starts an activity; the test hands that intent back to the same
        // activity as a new intent, which leads to the search screen.
        activity.findViewById<EditText>(R.id.edit_text_start_search)!!.requestFocus()
        controller.newIntent(shadowOf(activity).nextStartedActivity)
        idle()
        assertTrue(activity.current() is SearchModuleFragment)
    }

    @Test
    fun proEntryShowsForALoggedInUserWithoutProAndOpensTheMembershipMenu() {
        logIn()
        val activity = launch().get()
        // The entry becomes visible only after idling, so the test waits for it.
        idleUntil { activity.proMembershipLayout.visibility == View.VISIBLE }

        activity.findViewById<View>(R.id.btn_start_pro_membership)!!.performClick()
        idle()
        // The membership sheet is added as a child of the current fragment.
        assertTrue(activity.current()!!.childFragmentManager.fragments.any { it is ObbeTroSheet })
    }
}
