/*
 * Robolectric tests that open content screens from deep links, search intents and navigation menu
 * entries, then check which texts are visible and how many GET requests the API stub received.
 * Loading is asynchronous, so each test opens an activity and polls with idleUntil for a text or
 * state before it asserts. The view helpers walk the current fragment's view tree: texts collects
 * what is visible, and find and findOrNull pick a view by its exact text so a test can click it.
 * The document test stops the stub server and assigns a newly started one to the server field at
 * the end.
 */
package com.zendelix.showcase

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.content.OoiDetailsFragment
import app.content.SearchModuleFragment
import app.content.WeatherDayFragment
import app.content.WeatherDayPagerFragment
import app.support.SpeedDialDialog
import app.ui.CollapsibleSection
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The content screens that links open, with the API stand-in's items. */
class OoiContentTest : AppTestBase() {

    /**
     * Collects texts depth-first in child-index order, which the order check in the list test
     * depends on. The visibility check comes first, so a hidden ViewGroup drops its whole subtree.
     * Only TextViews with non-empty text contribute.
     */
    private fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        this is TextView && text.isNotEmpty() -> listOf(text.toString())
        else -> emptyList()
    }

    /**
     * Unlike texts, this ignores visibility, so it can return a view that is not yet shown. The
     * text must match the whole string, including any newline, and the first match in depth-first
     * order wins.
     */
    private fun View.findOrNull(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findOrNull(text) } }

    private fun View.find(text: String): View = findOrNull(text) ?: throw AssertionError("no view shows $text")

    /**
     * Launches MainActivity with a VIEW intent for the link and returns the created activity.
     */
    private fun open(link: String): MainActivity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()

    /**
     * Throws if there is no current fragment or if its view has not been created.
     */
    private fun MainActivity.screen(): View = current()!!.requireView()

    /**
     * Returns false instead of throwing when there is no current fragment or view, so it can be
     * polled inside idleUntil. Each argument must equal a whole visible text, not a substring of
     * one.
     */
    private fun MainActivity.shows(vararg texts: String): Boolean = current()?.view?.texts()?.containsAll(texts.toList()) == true

    /**
     * Counts exact "GET <path>" entries, so a path with a query, such as the weather calls, has to
     * be given in full.
     */
    private fun loads(path: String) = server.receivedRequests().count { it == "GET $path" }

    @Test
    fun detailsShowTheItemAndOpenItsContactSection() {
        val activity = open("thueringerwald://tour/31950398?title=Goethe")
        idleUntil { activity.shows("Hiking trail") }
        assertTrue(activity.shows("Goethe Trail from Ilmenau to Stützerbach", "18.4 km · 5:30 h · 540 m up · 380 m down",
            "Up to the Kickelhahn and the hunting lodge Gabelbach on the paths that Goethe walked."))

        val hut = open("thueringerwald://hut/52700151")
        idleUntil { hut.shows("Mountain hut") }
        // The label's grandparent is the collapsible section. The phone number is absent while
        // collapsed because texts skips invisible views, appears after one click and is gone again
        // after a second click.
        val section = hut.screen().find("Contact and opening hours").parent.parent as CollapsibleSection
        assertTrue(section.texts().none { it.contains("3677") })
        section.performClick()
        assertTrue(section.texts().containsAll(listOf("Phone", "+49 3677 202626", "Gabelbach 1, 98693 Ilmenau", "Saturday and Sunday 10:00 to 17:00")))
        section.performClick()
        assertTrue(section.texts().none { it.contains("3677") })
    }

    @Test
    fun anUnknownIdShowsTheErrorAndItsReloadLoadsAgain() {
        val activity = open("outdoorapp://ooi/4711")
        // This lookup works before loading finishes because findOrNull also matches the still
        // hidden error text inside the LoadingStateView.
        val state = activity.screen().find("This content could not be loaded.").parent as LoadingStateView
        idleUntil { state.state == LoadingStateView.State.ERRONEOUS_MESSAGE }
        assertEquals(1, loads("oois/4711"))

        state.find("Reload").performClick()
        // Waiting for both the second request and the error state checks that the reload actually
        // reached the server and then failed again.
        idleUntil { loads("oois/4711") == 2 && state.state == LoadingStateView.State.ERRONEOUS_MESSAGE }
        assertEquals(LoadingStateView.State.ERRONEOUS_MESSAGE, state.state)
    }

    @Test
    fun theListShowsItsItemsInOrderAndOpensOne() {
        // The link carries two comma-separated ids, and each list entry shows its title and kind
        // joined by a newline.
        val activity = open("thueringerwald://oois/40211871,31950312")
        idleUntil { activity.shows("Summit") }
        val titles = activity.screen().texts()
        assertTrue(titles.indexOf("Großer Inselsberg summit\nSummit") < titles.indexOf("Rennsteig: Großer Inselsberg to Oberhof\nLong distance trail"))

        activity.screen().find("Großer Inselsberg summit\nSummit").performClick()
        // One idle runs the fragment transaction before the type check; the description still
        // loads asynchronously afterwards.
        idle()
        assertTrue(activity.current() is OoiDetailsFragment)
        idleUntil { activity.shows("916 m high, with a wide view over the Thuringian Forest and the Rhön.") }
    }

    @Test
    fun searchListsWhatTheFilterAndTheTextFind() {
        val routes = open("https://thueringerwald.zendelix.com/en/routes/")
        idleUntil { routes.shows("Mountain biking") }
        // The routes page lists exactly four trail or biking entries and no summit.
        assertEquals(4, routes.screen().texts().count { it.endsWith("trail") || it.endsWith("biking") })
        assertTrue(routes.screen().texts().none { it.contains("summit") })

        // The controller is kept so that the second intent at the end reaches this same activity
        // through newIntent.
        val controller = launch(Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "wartburg"))
        val assistant = controller.get()
        repeat(3) { idle() }
        idleUntil { assistant.shows("Wartburg castle\nCastle") }
        val search = assistant.current() as SearchModuleFragment
        assertTrue(assistant.shows("Drachenschlucht and Wartburg circuit\nHiking trail"))

        controller.newIntent(Intent("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION").putExtra("query", "glacier"))
        repeat(3) { idle() }
        idleUntil { assistant.shows("Nothing found.") }
        // The identity check shows that the second query reuses the existing search fragment
        // instead of creating a new one.
        assertTrue(assistant.current() === search)
    }

    @Test
    fun theListsAndAvalancheReportsSectionsListTheirKindAndOpenAnItem() {
        val activity = launch().get()
        activity.navigationView.menu.performIdentifierAction(R.id.project_baskets, 0)
        idleUntil { activity.shows("Summits for the autumn") }
        // List equality requires the section to show only its heading and one item, in that order.
        assertEquals(listOf("Lists", "Summits for the autumn"), activity.screen().texts())
        activity.screen().find("Summits for the autumn").performClick()
        idleUntil { activity.current() is OoiDetailsFragment && activity.shows("Summits for the autumn") }
        assertTrue(activity.current() is OoiDetailsFragment && activity.shows("Summits for the autumn"))

        activity.navigationView.menu.performIdentifierAction(R.id.avalanche_reports, 0)
        idleUntil { activity.shows("Avalanche report Rennsteig ridge") }
        activity.screen().find("Avalanche report Rennsteig ridge").performClick()
        // A prefix match is used because the report text continues past this opening.
        idleUntil { activity.screen().texts().any { it.startsWith("Fresh snow on the ridge") } }
        assertTrue(activity.screen().texts().any { it.startsWith("Fresh snow on the ridge") })
    }

    @Test
    fun aDocumentIsFetchedAndHandedToAViewer() {
        val activity = open("thueringerwald://tour/31950398")
        idleUntil { activity.shows("Document: Trail leaflet") }
        activity.screen().find("Document: Trail leaflet").performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // One download of the document is counted, and the toast is the document_no_app string.
        assertEquals(activity.getString(R.string.document_no_app), ShadowToast.getTextOfLatestToast())
        assertEquals(1, loads("documents/70300001"))

        // With the stub stopped, the same click ends in the no_server_connect toast.
        server.stop()
        activity.screen().find("Document: Trail leaflet").performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.no_server_connect) }
        assertEquals(activity.getString(R.string.no_server_connect), ShadowToast.getTextOfLatestToast())
        server = stubs.api.ApiServer.start()
    }

    @Test
    fun theWeatherShowsTheRequestedDayAndLoadsAgain() {
        val activity = open("thueringerwald://tour/31950398")
        idleUntil { activity.shows("Weather forecast") }
        activity.screen().find("Weather forecast").performClick()
        idle()
        val weather = activity.current() as WeatherDayPagerFragment
        val pager = weather.requireView().findViewById<ViewPager>(R.id.weather_day_view_pager)
        assertEquals(0, pager.currentItem)
        idleUntil { activity.shows("Today", "Morning", "Afternoon", "Evening") }
        assertTrue(activity.screen().texts().containsAll(listOf("Sunny", "21 °C", "10:00 h")))
        // Only the resumed WeatherDayFragment is the page on screen; the ViewPager can keep
        // neighbouring pages alive.
        val page = weather.childFragmentManager.fragments.filterIsInstance<WeatherDayFragment>().first { it.isResumed }
        // The count is taken before the refresh, so the later wait checks for a new request rather
        // than an absolute number.
        val requests = loads("weather?ooiId=31950398")
        page.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).let { refresh ->
            refresh.isRefreshing = true
            // Setting isRefreshing does not notify the listener, so onRefresh is called on the
            // listener read from the layout's private field.
            ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()
        }
        idleUntil { loads("weather?ooiId=31950398") > requests }

        // The last argument selects the starting page, as the currentItem assertion of 2 shows; id
        // 4711 is not known to the stub.
        val missing = WeatherDayPagerFragment.newInstance("4711", null, OoiType.POI, 2)
        activity.openFragment(missing, null)
        idle()
        assertEquals(2, missing.requireView().findViewById<ViewPager>(R.id.weather_day_view_pager).currentItem)
        idleUntil { loads("weather?ooiId=4711") >= 3 }
        val failed = missing.childFragmentManager.fragments.filterIsInstance<WeatherDayFragment>().first { it.isResumed }.requireView()
        val state = failed.findViewById<LoadingStateView>(R.id.loading_state)
        idleUntil { state.state == LoadingStateView.State.ERRONEOUS }
        // This baseline makes the wait after the reload click require a request beyond those
        // already made.
        val before = loads("weather?ooiId=4711")
        state.find(activity.getString(R.string.framework__reload)).performClick()
        idleUntil { loads("weather?ooiId=4711") > before }
    }

    @Test
    fun theSpeedDialShowsItsMenuAndBroadcastsTheTappedEntry() {
        val activity = launch().get()
        // Stays 0 until the receiver gets a broadcast.
        var selected = 0
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : SpeedDialDialog.SelectionReceiver() {
            override fun onItemSelected(selectedItemId: Int) {
                selected = selectedItemId
            }
        }, SpeedDialDialog.SelectionReceiver.createFilter())
        val dialog = SpeedDialDialog.create(menuResource = R.menu.appbuilder__menu__bottom_bar,
            hiddenItemIds = intArrayOf(R.id.community), activeItemIds = intArrayOf(R.id.search))
        dialog.show(activity.supportFragmentManager, null)
        idle()
        val entries = dialog.requireView().findViewById<View>(R.id.fab)
        // The community entry is hidden, so only four entries are listed, in this order.
        assertEquals(listOf("Track recorder", "Route planner", "Map", "Discover"), entries.texts())
        // The entry labelled Map is the one shown as selected with the search id passed as active.
        assertTrue(entries.find("Map").isSelected)

        entries.find("Route planner").performClick()
        idle()
        // Tapping an entry broadcasts its menu id through LocalBroadcastManager and closes the
        // dialog.
        assertEquals(R.id.route_planner, selected)
        assertTrue(dialog.dialog == null)
    }
}
