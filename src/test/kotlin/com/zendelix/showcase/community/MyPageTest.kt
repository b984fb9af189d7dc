/*
 * Tests of my page: logged out, after logging in from the drawer header, after logging out, and
 * with a wrong password. The page is opened by its deep link or reached through the drawer.
 * texts(id) reads the visible texts under a view of the page, and awaits wait until an expected
 * text or count appears. logInFromTheDrawer goes from the drawer header to my page, opens
 * LoginDialog and fills its two EditTexts, which editTexts() collects. Items are saved in the
 * repositories before the page opens, so the library counts, lists and detail screens have
 * content. The last test calls onAction directly for actions that have no simple button.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.content.CommunityFragment
import app.content.OfflineModuleFragment
import app.content.OoiDetailsFragment
import app.content.OoiListFragment
import app.content.WebViewFragment
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.thueringerwald.R
import community.LoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class MyPageTest : CommunityTestBase() {

    /**
     * Reads the visible texts under the view with that id through the base class's walk.
     */
    private fun MainActivity.texts(id: Int) = findViewById<View>(id).texts()

    /**
     * The walk is depth-first in child order; a view that is neither an EditText nor a group gives
     * an empty list.
     */
    private fun View.editTexts(): List<EditText> =
        if (this is EditText) listOf(this) else (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).editTexts() } }.orEmpty()

    /** Opens my page's login from the drawer header and logs in with the password. */
    private fun MainActivity.logInFromTheDrawer(password: String) {
        // The drawer header's login button leads to my page, whose own login button opens
        // LoginDialog.
        loginButton.performClick()
        idle()
        findViewById<View>(R.id.my_page_login).performClick()
        idle()
        val login = (current()!!.childFragmentManager.findFragmentByTag(LoginDialog::class.java.name) as DialogFragment).dialog as AlertDialog
        // The destructuring takes the first two EditTexts in layout order as e-mail and password,
        // and fails if there are fewer than two.
        val (email, passwordField) = login.window!!.decorView.editTexts()
        email.setText("anna.keller@mail.example")
        passwordField.setText(password)
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun loggedOutMyPageShowsTheRoundButtonsByTheirFlagsAndTheLibraryWithItsCounts() {
        val tracks = RepositoryManager.instance(RuntimeEnvironment.getApplication()).tracks
        // One track saved without arguments gives My tracks its count of "1 entry".
        tracks.save(tracks.newItem(null)).execute()
        val activity = open("thueringerwald://mypage")
        idleUntil { "1 entry" in activity.texts(R.id.my_page_library_buttons) }

        assertTrue(activity.current() is CommunityFragment)
        // no images yet: the images button stays hidden
        assertEquals(listOf("Lists", "Contributions", "Challenges", "Groups"), activity.texts(R.id.my_page_circular_buttons))
        // The library texts come as title and count pairs; only My tracks counts one.
        assertEquals(
            listOf("My contents", "My tracks", "1 entry", "My plans", "0 entries", "My routes", "0 entries", "My places", "0 entries",
                "My images", "0 entries", "Current conditions", "0 entries"),
            activity.texts(R.id.my_page_library_buttons)
        )
        // Logged out, my page has no lower buttons at all.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.my_page_lower_buttons).childCount)

        // An image saved since: the page, updated by the login, counts the images again
        RepositoryManager.instance(activity).images.save(Image.builder("i1").uri("file:///photo.jpg").build()).execute()
        // The login updates the page, which counts the images again, so Images appears without
        // reopening the page.
        activity.logInFromTheDrawer("rennsteig-1896")
        idleUntil { "Images" in activity.texts(R.id.my_page_circular_buttons) }
        assertTrue("Images" in activity.texts(R.id.my_page_circular_buttons))
    }

    @Test
    fun myTracksAndMyRoutesListWhatTheyCountAndOpenIt() {
        logIn()
        val repositories = RepositoryManager.instance(RuntimeEnvironment.getApplication())
        repositories.tracks.save(repositories.tracks.newItem(Bundle().apply {
            putString("title", "Morning on the Rennsteig")
            putBoolean("allowed_to_sync", false)
        })).execute()
        repositories.tours.save(Tour("tour-1", "Kickelhahn loop", Category("8982350", "Hiking trail"))).execute()
        // The second tour carries Label.PLAN; My routes leaves it out, as the "Planned" check
        // below shows.
        repositories.tours.save(Tour("tour-2", "Planned loop", Category("8982350"), labels = setOf(Label.PLAN))).execute()
        repositories.requestSync(Repository.Type.TOURS)
        // The test waits for the PUT of tour-1 before opening my page.
        idleUntil { server.receivedRequests().any { it.startsWith("PUT oois/tour-1") } }
        val activity = open("thueringerwald://mypage")

        activity.findViewById<View>(R.id.my_page_library_buttons).tap("My tracks")
        activity.awaitText("Morning on the Rennsteig")
        // tap goes up from the text to the first ancestor with a click listener, which is the list
        // row.
        activity.current()!!.requireView().tap("Morning on the Rennsteig")
        assertTrue(activity.current() is OoiDetailsFragment)
        activity.awaitText("Morning on the Rennsteig")
        // Two back presses: from the details back to the tracks list, then to my page.
        activity.onBackPressed()
        activity.onBackPressed()
        idle()

        activity.findViewById<View>(R.id.my_page_library_buttons).tap("My routes")
        assertTrue(activity.awaitText("Kickelhahn loop").none { it.startsWith("Planned") })
        // A route row's text is its title and its category name, joined by a newline.
        activity.current()!!.requireView().tap("Kickelhahn loop\nHiking trail")
        activity.awaitText("Hiking trail")
        assertTrue(activity.current() is OoiDetailsFragment)
    }

    @Test
    fun logInFromTheDrawerHeaderAddsTheUsersButtonsAndLogOutRemovesThem() {
        val activity = launch().get()
        activity.logInFromTheDrawer("rennsteig-1896")
        idleUntil { "Membership and payments" in activity.texts(R.id.my_page_lower_buttons) }

        // After the login, the drawer's login button is gone.
        assertEquals(View.GONE, activity.loginButton.visibility)
        assertEquals(listOf("Anna Keller"), activity.texts(R.id.my_page_user))
        // downloads: offline maps come with the membership sold here; no facility locations without the DMS
        assertTrue("My downloads" in activity.texts(R.id.my_page_library_buttons))
        assertFalse("My facility locations" in activity.texts(R.id.my_page_library_buttons))
        // Only the first six lower buttons are compared, in order.
        assertEquals(listOf("Community", "Contributions", "Groups", "Team activities", "My account", "Membership and payments"),
            activity.texts(R.id.my_page_lower_buttons).take(6))

        activity.findViewById<View>(R.id.my_page_logout).performClick()
        idleUntil { activity.findViewById<View>(R.id.my_page_login).isShown }
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.my_page_lower_buttons).childCount)
        assertFalse("My downloads" in activity.texts(R.id.my_page_library_buttons))
        // The login button may come back later than my page's login row, so it gets its own wait.
        idleUntil { activity.loginButton.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.loginButton.visibility)
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndLogsNobodyIn() {
        val activity = launch().get()
        activity.logInFromTheDrawer("wrong")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        // The failed login shows as a toast, and my page keeps its login row and no lower buttons.
        assertEquals("E-mail or password is wrong.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.my_page_login).isShown)
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.my_page_lower_buttons).childCount)
    }

    @Test
    fun myPageButtonsOpenTheUsersItemsAndTheirScreens() {
        logIn()
        val activity = open("thueringerwald://mypage")
        idleUntil { "Membership and payments" in activity.texts(R.id.my_page_lower_buttons) }
        val myPage = activity.current() as CommunityFragment

        activity.findViewById<View>(R.id.my_page_library_buttons).tap("My places")
        // My places shows only the user's places: the viewpoint, with its category on a second
        // line, and nothing starting with "Großer".
        assertTrue("Viewpoint above the Schmücke\nViewpoint" in activity.awaitText("Schmücke"))
        assertTrue(activity.current()!!.requireView().texts().none { it.startsWith("Großer") })
        activity.onBackPressed()
        idle()

        // The fifth round button opens an OoiListFragment.
        activity.findViewById<View>(R.id.circular_buttons_fifth_item).performClick()
        idle()
        assertTrue(activity.current() is OoiListFragment)
        assertTrue("Rennsteig walkers Ilmenau" in activity.awaitText("walkers"))
        activity.onBackPressed()
        idle()

        // onAction is called directly, without a button, for downloads, the membership page and
        // scrolling.
        myPage.onAction(MyPageAction.OPEN_DOWNLOADS)
        idle()
        assertTrue(activity.current() is OfflineModuleFragment)
        myPage.onAction(MyPageAction.OPEN_MEMBERSHIP_PAGE)
        idle()
        // The membership screen is loaded from the server's membership page, with the user's id in
        // the url argument.
        assertEquals(server.baseUrl() + "community/user/membership.html?user=70400125", activity.current()!!.requireArguments().getString("url"))
        activity.onBackPressed()
        activity.onBackPressed()
        idle()

        myPage.onAction(MyPageAction.SCROLL_TO_CONTRIBUTIONS)
        idle()
        // scrollY above zero shows that the page has scrolled down to the contributions.
        assertTrue(activity.findViewById<View>(R.id.my_page_scroll).scrollY > 0)
    }
}
