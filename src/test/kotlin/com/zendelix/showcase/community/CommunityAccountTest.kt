/*
 * Tests of the community account screens, each opened from its deep link with open(), which
 * CommunityTestBase provides. submit() fills the current screen's CommunityForm field by field and
 * presses its first button. awaitText then waits until the outcome text appears. The tests check
 * registration and its activation mail, a password reset that works only once, a member's profile
 * compared with the user's own, and challenges with their one-time onboarding and login
 * requirement. Mails and requests are read back from the test server to show what the app sent.
 */
package com.zendelix.showcase.community

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.content.ChallengesFragment
import app.content.CommunityForm
import app.content.CommunityFragment
import app.content.DiscoverFragment
import app.content.MyChallengesFragment
import app.content.RegistrationFragment
import app.content.ResetPasswordFragment
import app.content.UserProfileFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.showcase.MainActivity
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import wizard.FeatureDialog

/** Registration, password reset, activation, profiles and challenges, from their links. */
class CommunityAccountTest : CommunityTestBase() {

    /** Fills the form of the current screen with the values and submits it. */
    private fun MainActivity.submit(vararg values: String) {
        // The form is the first child of the module content. zip stops at the shorter list, so
        // extra values or extra fields are ignored, and the form's first Button child is pressed.
        val form = (current()!!.requireView().findViewById<ViewGroup>(R.id.module_content)).getChildAt(0) as CommunityForm
        form.fields.zip(values).forEach { (field, value) -> field.setText(value) }
        (0 until form.childCount).map { form.getChildAt(it) }.first { it is Button }.performClick()
    }

    @Test
    fun registrationKeepsTheAccountAndMailsItsActivationLinkButRefusesAKnownEmail() {
        // With checkRegistrationOnLaunch, a registration prompt dialog appears; its positive
        // button must lead to RegistrationFragment.
        val prompted = launch().get()
        prompted.checkRegistrationOnLaunch()
        idleUntil { prompted.current()!!.hasChildFragment("tag_registration_screen_dialog") }
        val prompt = prompted.current()!!.childFragmentManager.findFragmentByTag("tag_registration_screen_dialog") as DialogFragment
        (prompt.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prompted.current() is RegistrationFragment)

        val activity = open("thueringerwald://community/registration")
        assertTrue(activity.current() is RegistrationFragment)

        // The last name, e-mail and password are empty, so the registration fails and no mail is
        // sent.
        activity.submit("Jonas", "", "", "")
        activity.awaitText("The registration failed")
        assertTrue(server.receivedMails().isEmpty())

        // With all four fields filled, an activation mail goes to the given address. Its body is
        // the activateduser link with the address percent-encoded, so "@" becomes "%40".
        activity.submit("Jonas", "Wolf", "jonas.wolf@mail.example", "kickelhahn-861")
        activity.awaitText("Nearly done")
        assertEquals("jonas.wolf@mail.example", server.receivedMails().last().path("to").asText())
        assertEquals("thueringerwald://activateduser?email=jonas.wolf%40mail.example", server.receivedMails().last().path("body").asText())

        // This e-mail is already known, so the same form refuses the registration.
        activity.submit("Anna", "Keller", "anna.keller@mail.example", "x")
        activity.awaitText("The registration failed")

        // Opening the mailed activation link shows the community screen.
        assertTrue(open("thueringerwald://activateduser?email=jonas.wolf%40mail.example").current() is CommunityFragment)
    }

    @Test
    fun aResetLinkSetsThePasswordOnceAndWithoutTokenOpensNothing() {
        val activity = open("thueringerwald://resetpassword?token=r-7f3c2a")
        assertTrue(activity.current() is ResetPasswordFragment)

        // The reset form has one field, the new password.
        activity.submit("inselsberg-916")
        activity.awaitText("Your new password is set")
        // Logging in with the new password and loading the profile proves the new password works
        // for the account.
        logIn("inselsberg-916")
        val profile = RepositoryManager.instance(RuntimeEnvironment.getApplication()).userProfile
        assertEquals("Anna", profile.load(UserProfileRepository.userProfileDefaultLocalId())!!.execute()!!.firstName)

        // A second submit with the same token is refused as expired, so each token works only
        // once.
        activity.submit("inselsberg-917")
        activity.awaitText("the link has expired")
        // Without a token the link opens no reset screen, and the app shows Discover.
        assertTrue(open("thueringerwald://resetpassword").current() is DiscoverFragment)
    }

    @Test
    fun anAuthorLinkShowsThatMembersProfileAndMyPageTheUsersOwn() {
        val other = open("https://thueringerwald.zendelix.com/de/author/jonas-wolf/70400311")
        assertTrue(other.current() is UserProfileFragment)
        // The author link shows that member's profile, not the user's own.
        other.awaitText("Jonas Wolf")

        logIn()
        val activity = open("thueringerwald://mypage")
        // The user row is shown only after the login has reached my page, so the test waits for
        // it.
        idleUntil { activity.findViewById<View>(R.id.my_page_user).isShown }
        activity.findViewById<View>(R.id.my_page_user).performClick()
        idle()
        assertTrue(activity.current() is UserProfileFragment)
        activity.awaitText("Anna Keller")
        // The own profile appears without any GET of community/users for the logged-in user's id.
        assertFalse(server.receivedRequests().any { it.startsWith("GET community/users/70400125") })
    }

    @Test
    fun challengesListWithTheirOnboardingOnceAndMyChallengesNeedTheLogin() {
        val activity = open("thueringerwald://challenges")
        assertTrue(activity.current() is ChallengesFragment)
        // The onboarding FeatureDialog appears on the first open only; opening the same link again
        // shows none.
        assertTrue(activity.current()!!.hasChildFragment(FeatureDialog::class.java.name))
        val challenges = activity.awaitText("Ten summits")
        assertTrue("The whole Rennsteig in one summer" in challenges)
        assertFalse(open("thueringerwald://challenges").current()!!.hasChildFragment(FeatureDialog::class.java.name))

        val loggedOut = open("thueringerwald://mychallenges")
        // Logged out, my challenges shows the FeatureDialog instead of opening
        // MyChallengesFragment.
        idleUntil { loggedOut.current()!!.hasChildFragment(FeatureDialog::class.java.name) }
        assertTrue(loggedOut.current()!!.hasChildFragment(FeatureDialog::class.java.name))
        assertFalse(loggedOut.current() is MyChallengesFragment)

        logIn()
        val mine = open("thueringerwald://mychallenges")
        idleUntil { mine.current() is MyChallengesFragment }
        val texts = mine.awaitText("Rennsteig in one summer")
        // My challenges lists only the user's challenges, so "Ten summits" from the full list is
        // missing.
        assertFalse(texts.any { it.startsWith("Ten summits") })
    }
}
