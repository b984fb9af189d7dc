/*
 * Checks MainActivity's navigation shell: which section opens at start, and how the bottom bar,
 * drawer and mirror menus switch sections. It also checks that each section keeps its own back
 * stack, the order in which back closes things, the state kept across recreation, and how deep
 * links and intent actions are routed. Each test launches the activity through AppTestBase, so API
 * calls go to the server started for that test.
 */
package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import java.time.Duration
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelProvider
import app.content.CommunityFragment
import app.content.DiscoverFragment
import app.content.OfflineModuleFragment
import app.content.OoiDetailsFragment
import app.content.OoiListFragment
import app.content.SearchModuleFragment
import app.content.TrackRecorderModuleFragment
import app.geo.TourPlannerViewModel
import app.obbetro.ObbeTroSheet
import community.LoginDialog
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import tracking.TrackingController
import tracking.TrackingSettings
import com.zendelix.navigation.R as NavigationR

class MainActivityTest : AppTestBase() {

    @Test
    fun startShowsDrawerBottomBarAndFirstSectionAndFlushesAppOpenOnPause() {
        // The controller is kept so the test can drive pause below.
        val controller = launch()
        val activity = controller.get()

        assertTrue(activity.findViewById<View>(R.id.drawer_layout) != null)
        assertEquals(R.id.discover_page, activity.bottomNavigationView.selectedItemId)
        assertTrue(activity.current() is DiscoverFragment)

        // Pausing sends the app-open event. The loop only sleeps and never idles the main looper,
        // so it waits for work done on another thread, for at most five seconds.
        controller.pause()
        val deadline = System.currentTimeMillis() + 5000
        while (server.receivedContentReachEvents().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        // single() fails on zero events or on several.
        assertEquals("appInstalled", server.receivedContentReachEvents().single()["aspect"].asText())
    }

    @Test
    fun sectionsSwitchFromBottomBarDrawerAndMirrorMenus() {
        val activity = launch().get()

        activity.bottomNavigationView.selectedItemId = R.id.search
        assertTrue(activity.current() is SearchModuleFragment)

        // The drawer menu is driven through performIdentifierAction, as a tap would.
        activity.navigationView.menu.performIdentifierAction(R.id.settings, 0)
        assertTrue(activity.current() is SettingsFragment)

        // Child 4 of the mirror menu opens community and also moves the bottom bar's selection
        // there.
        activity.bottomBarMirrorMenu.getChildAt(4).performClick()
        assertTrue(activity.current() is CommunityFragment)
        assertEquals(R.id.community, activity.bottomNavigationView.selectedItemId)

        // Child 1 of the activities menu opens the track recorder and selects its bottom bar item.
        activity.activitiesMenu.getChildAt(1).performClick()
        assertTrue(activity.current() is TrackRecorderModuleFragment)
        assertEquals(R.id.track_recorder, activity.bottomNavigationView.selectedItemId)
    }

    @Test
    fun sectionsKeepTheirOwnScreens() {
        val activity = launch().get()
        activity.bottomNavigationView.selectedItemId = R.id.search
        // The details screen is opened inside the search section.
        activity.openFragment(OoiDetailsFragment.newInstance("t1", "Rennsteig", null, null, null, null), null)
        idle()

        activity.bottomNavigationView.selectedItemId = R.id.community
        // Community has its own stack, which is empty.
        assertEquals(0, activity.fragmentAdapter.backStackSize)
        activity.bottomNavigationView.selectedItemId = R.id.search

        assertTrue(activity.current() is OoiDetailsFragment)
        // Back in search, its details screen returns on top of a stack holding one entry.
        assertEquals(1, activity.fragmentAdapter.backStackSize)
    }

    @Test
    fun backClosesDrawerThenPopsThenReturnsToFirstSectionThenFinishes() {
        val activity = launch().get()
        activity.bottomNavigationView.selectedItemId = R.id.search
        activity.openFragment(OoiDetailsFragment.newInstance("t1", "Rennsteig", null, null, null, null), null)
        idle()
        // Passing false opens the drawer without animation.
        activity.drawerLayout.openDrawer(GravityCompat.START, false)

        // The first back closes the drawer and leaves the details screen in place.
        activity.onBackPressed()
        // The drawer slides closed as frames are drawn
        repeat(60) {
            // Sixty frames of 16 ms give about a second of looper time. Each computeScroll call
            // advances the drawer's scroller by one frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            activity.drawerLayout.computeScroll()
        }
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START))
        assertTrue(activity.current() is OoiDetailsFragment)

        // The second back pops the details screen.
        activity.onBackPressed()
        idle()
        assertTrue(activity.current() is SearchModuleFragment)

        // The third back leaves search for the first section and selects that section in the
        // bottom bar.
        activity.onBackPressed()
        assertTrue(activity.current() is DiscoverFragment)
        assertEquals(R.id.discover_page, activity.bottomNavigationView.selectedItemId)

        // From the first section with an empty stack, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithAnEditableTourWithoutRoutePlannerStillFinishes() {
        val activity = launch().get()
        // A point in the tour planner's view model, with no route planner screen open, must not
        // stop back from finishing.
        ViewModelProvider(activity)[TourPlannerViewModel::class.java].addPoint(ApiLocation(50.68, 10.72))

        activity.onBackPressed()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationKeepsSectionAndHiddenBottomBar() {
        val controller = launch()
        controller.get().bottomNavigationView.selectedItemId = R.id.search
        // Full screen moves the bottom bar down by a positive translation.
        controller.get().setMapFullscreen(true)
        idle()
        val hiddenOffset = controller.get().bottomBarTranslationY
        assertTrue(hiddenOffset > 0)

        // recreate rebuilds the activity. The new activity must restore both the section and the
        // same offset.
        controller.recreate()
        idle()

        val activity = controller.get()
        assertEquals(R.id.search, activity.bottomNavigationView.selectedItemId)
        assertTrue(activity.current() is SearchModuleFragment)
        // The saved offset is compared as a float with the view's translationY.
        assertEquals(hiddenOffset.toFloat(), activity.bottomNavigationView.translationY)
    }

    @Test
    fun trackRecorderItemShowsStartSubtitleInNavigationMode() {
        val activity = launch().get()
        val item = activity.bottomNavigationView.menu.findItem(R.id.track_recorder)
        assertEquals(activity.getString(NavigationR.string.menu_track_recorder), item.title.toString())

        // The template mode is changed only through settings, and the item's title must follow
        // without any call on the activity.
        TrackingSettings(activity).setTemplateMode(TrackingController.TemplateMode.NAVIGATION)
        assertTrue(item.title.toString().endsWith(activity.getString(NavigationR.string.nav_start_short)))

        TrackingSettings(activity).setTemplateMode(TrackingController.TemplateMode.NONE)
        assertEquals(activity.getString(NavigationR.string.menu_track_recorder), item.title.toString())
    }

    @Test
    fun deepLinksOpenTheirScreens() {
        val ooi = launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://tour/t1?title=Rennsteig"))).get()
        // The tour link's path gives the type and id, and its title query parameter gives the
        // ooi_title argument.
        val details = ooi.current() as OoiDetailsFragment
        assertEquals("Rennsteig", details.requireArguments().getString("ooi_title"))
        assertEquals("tour", details.requireArguments().getString("ooi_type"))
        // Once the link is handled, the intent's action must be null.
        assertEquals(null, ooi.intent.action)

        val settings = launch(Intent(Intent.ACTION_APPLICATION_PREFERENCES)).get()
        assertTrue(settings.current() is SettingsFragment)
    }

    @Test
    fun unknownLinksAndLinksFromHistoryOpenNothing() {
        // A link with an unknown host falls back to the first section.
        val unknown = launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://nowhere/x"))).get()
        assertTrue(unknown.current() is DiscoverFragment)

        val fromHistory = Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://tour/t1"))
            .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        // A link launched from history opens no screen, even though it names a known tour.
        assertTrue(launch(fromHistory).get().current() is DiscoverFragment)
    }

    @Test
    fun deepLinkHostsAndActionsOpenTheScreensTheyName() {
        // The main looper is idled three more times after setup, for screens that open in more
        // than one step.
        fun opened(intent: Intent): MainActivity = launch(intent).get().also {
            repeat(3) { idle() }
        }

        val list = opened(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://oois/31950398,4711?title=Ridge")))
        // The comma-separated ids in the path become the ids list of the query bundle.
        assertEquals(listOf("31950398", "4711"), (list.current() as OoiListFragment).requireArguments().getBundle("query")!!.getStringArrayList("ids"))

        val login = opened(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://login")))
        // The login host opens LoginDialog as a child of the current fragment.
        assertTrue(login.current()!!.hasChildFragment(LoginDialog::class.java.name))

        val offline = opened(Intent("com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION"))
        assertTrue(offline.current() is OfflineModuleFragment)

        // The target_menu_item extra names the section to open.
        val menuItem = opened(Intent("com.zendelix.showcase.MENU_ITEM_INTENT_ACTION").putExtra("target_menu_item", "community"))
        assertTrue(menuItem.current() is CommunityFragment)

        // A content URI of a .gpx file opens TourPathEditor, which is looked up by its class name
        // as the tag.
        val file = opened(Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/rennsteig.gpx")))
        assertTrue(file.supportFragmentManager.findFragmentByTag(app.fragments.TourPathEditor::class.java.name) != null)

        val pro = opened(Intent(Intent.ACTION_VIEW, Uri.parse("https://thueringerwald.zendelix.com/de/pro.html")))
        // The web page link puts an ObbeTroSheet among the current fragment's children.
        assertTrue(pro.current()!!.childFragmentManager.fragments.any { it is ObbeTroSheet })
    }

    @Test
    fun aLoggedInUserReplacesTheLoginButton() {
        // The credentials are stored before launch, so the activity starts logged in.
        logIn()
        val activity = launch().get()

        // The wait ends once the button leaves VISIBLE. The check then requires GONE rather than
        // INVISIBLE.
        idleUntil { activity.loginButton.visibility != View.VISIBLE }
        assertEquals(View.GONE, activity.loginButton.visibility)
    }
}
