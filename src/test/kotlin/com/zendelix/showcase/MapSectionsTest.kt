/*
 * Covers the my-map section's two tabs, the map and the recently viewed list, and checks that the
 * chosen tab survives recreation. It then covers drawer items that leave the app: a dial for the
 * emergency call, and a web page for the website item that must not open again when the activity
 * comes back.
 */
package com.zendelix.showcase

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import app.content.MapTabsFragment
import app.fragments.ContainerFragment
import app.fragments.EmergencyCallFragment
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.OAX
import com.zendelix.showcase.map.MyMapFragment
import com.zendelix.thueringerwald.R
import lists.AdditionalContentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MapSectionsTest : AppTestBase() {

    /**
     * single throws when no child fragment, or more than one, has the type.
     */
    private fun MapTabsFragment.child(type: Class<*>) = childFragmentManager.fragments.single { type.isInstance(it) }

    @Test
    fun myMapShowsTheMapOrTheRecentlyViewedAndKeepsItsTab() {
        // Opening details fetches the object alone
        listOf("31950398", "31950312").forEach { OAX(RuntimeEnvironment.getApplication()).contents().loadOoi(it).execute() }
        // The two items loaded above are the ones the recent list is expected to show.
        val controller = launch()
        controller.get().navigationView.menu.performIdentifierAction(R.id.my_map, 0)
        idle()
        val tabs = controller.get().current() as MapTabsFragment
        assertFalse(tabs.child(MyMapFragment::class.java).isHidden)
        assertTrue(tabs.child(AdditionalContentFragment::class.java).isHidden)

        // Selecting tab 1 hides the map and shows the recent list.
        tabs.requireView().findViewById<TabLayout>(R.id.tab_layout)!!.getTabAt(1)!!.select()
        idle()
        val recent = tabs.child(AdditionalContentFragment::class.java)
        assertTrue(tabs.child(MyMapFragment::class.java).isHidden)
        // The entries are the TextViews of the first child of the fragment's root view.
        val list = (recent.requireView() as ViewGroup).getChildAt(0) as ViewGroup
        await { list.childCount == 2 }
        assertEquals(listOf("Rennsteig: Großer Inselsberg to Oberhof", "Goethe Trail from Ilmenau to Stützerbach"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })

        // After recreation, the second tab is still the one shown.
        controller.recreate()
        idle()
        val recreated = controller.get().current() as MapTabsFragment
        assertFalse(recreated.child(AdditionalContentFragment::class.java).isHidden)
        assertTrue(recreated.child(MyMapFragment::class.java).isHidden)
    }

    @Test
    fun theEmergencyCallItemDialsTheRegionsNumberAndALinkItemOpensItsPage() {
        val controller = launch()
        val activity = controller.get()
        activity.navigationView.menu.performIdentifierAction(R.id.emergency_call, 0)
        assertTrue(activity.current() is EmergencyCallFragment)
        var started: Intent? = null
        // nextStartedActivity hands out each intent only once, so the first one seen is kept in
        // started.
        await { started != null || shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        // The dial intent must carry the expected tel: URI.
        assertEquals(Intent.ACTION_DIAL to "tel:112", started!!.action to started!!.dataString)

        activity.navigationView.menu.performIdentifierAction(R.id.website, 0)
        idle()
        assertTrue(activity.current() is ContainerFragment)
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://thueringerwald.zendelix.com", link.action to link.dataString)
        // Back from the browser, the page is not opened again
        controller.pause().stop().restart().start().resume()
        // After the full lifecycle round trip, no second intent has been started.
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
