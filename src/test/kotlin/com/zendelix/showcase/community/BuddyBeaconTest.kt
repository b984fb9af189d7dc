/*
 * The tests reach the buddy beacon settings by launching the application-preferences intent and
 * pressing the beacon entry. After that press, the fragment tagged "preferences" is the beacon's
 * own settings fragment. interval() reads the sending interval list from that fragment. The first
 * test checks the interval entries with and without the developer feature flag, that a choice is
 * saved, and that the interval appears only once when the view is rebuilt. The second checks the
 * error state of the loading view and the reload after logIn(). It also checks that the location
 * history choice is saved into the stored user profile. The third opens a follow link and reads
 * the buddy's last position.
 */
package com.zendelix.showcase.community

import android.content.Intent
import android.view.ViewGroup
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import beacon.BuddyBeaconPreferences
import buddybeacon.BuddyBeaconFollowFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.BuddyBeacon.LocationHistory
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.BuddyBeaconSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import com.zendelix.navigation.R as NavigationR

/** The buddy beacon's settings from the settings section, and following a buddy from a link. */
class BuddyBeaconTest : CommunityTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun openBeaconSettings(): BuddyBeaconSettingsFragment {
        val activity = launch(Intent(Intent.ACTION_APPLICATION_PREFERENCES)).get()
        val settings = activity.current()!!.childFragmentManager.findFragmentByTag("preferences") as PreferenceFragmentCompat
        settings.findPreference<Preference>("buddy_beacon_screen")!!.performClick()
        idle()
        // The fragment is looked up again because, after the press, the "preferences" tag names
        // the beacon settings instead of the top-level settings.
        return activity.current()!!.childFragmentManager.findFragmentByTag("preferences") as BuddyBeaconSettingsFragment
    }

    /**
     * The !! makes a missing interval preference fail the test at once.
     */
    private fun BuddyBeaconSettingsFragment.interval() = findPreference<ListPreference>("buddy_beacon_sending_interval")!!

    @Test
    fun theIntervalOffersSecondsOnlyWithTheFeatureFlagAndKeepsTheSavedChoice() {
        // The values are seconds, as the flagged "15" shown as "15 seconds" confirms. Saving "300"
        // before the screen opens shows that the screen reads the stored choice.
        BuddyBeaconPreferences(app).saveSendingInterval("300")
        val beacon = openBeaconSettings()
        val interval = beacon.interval()
        // Without the developer flag the list starts at one minute and offers no seconds entry.
        assertEquals(listOf("1 minute", "2 minutes", "5 minutes", "10 minutes"), interval.entries.map { it.toString() })
        assertEquals("300", interval.value)
        // callChangeListener only calls the listener and sets no value, so the saved "120" must
        // come from the screen's own listener writing to BuddyBeaconPreferences.
        interval.callChangeListener("120")
        assertEquals("120", BuddyBeaconPreferences(app).getSendingInterval())
        // A new view of the screen, as back from another screen, shows the interval once
        beacon.parentFragmentManager.beginTransaction().detach(beacon).commitNow()
        beacon.parentFragmentManager.beginTransaction().attach(beacon).commitNow()
        assertEquals(1, (0 until beacon.preferenceScreen.preferenceCount).count { beacon.preferenceScreen.getPreference(it).key == interval.key })

        // commit() writes the flag at once, unlike apply(), so it is already set when the next
        // screens open.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(NavigationR.string.preference_key_app_developer_feature_flags), true).commit()
        // With the flag, 15 is added in front of the minute values, which gives five entry values;
        // each call launches a new screen that reads the flag.
        assertEquals(listOf("15", "60", "120", "300", "600"), openBeaconSettings().interval().entryValues.map { it.toString() })
        assertEquals("15 seconds", openBeaconSettings().interval().entries.first())
    }

    @Test
    fun aFailedLoadOffersTheReloadAndTheHistoryPrivacyIsSavedToTheUser() {
        val beacon = openBeaconSettings()
        // Nobody is logged in yet, so the load ends in ERRONEOUS and no LocationHistory preference
        // is added.
        idleUntil { beacon.getLoadingView()!!.state == LoadingStateView.State.ERRONEOUS }
        assertEquals(LoadingStateView.State.ERRONEOUS, beacon.getLoadingView()!!.state)
        assertNull(beacon.findPreference("LocationHistory"))

        logIn()
        (beacon.getLoadingView() as ViewGroup).getChildAt(2).performClick()
        idleUntil { beacon.findPreference<ListPreference>("LocationHistory") != null }
        // "visibleWhilstSending" is the value that the loaded profile supplies.
        assertEquals("visibleWhilstSending", beacon.findPreference<ListPreference>("LocationHistory")!!.value)

        beacon.findPreference<ListPreference>("LocationHistory")!!.callChangeListener("neverVisible")
        // The value changes only after the screen's listener has stored the choice, so the test
        // waits for it.
        idleUntil { beacon.findPreference<ListPreference>("LocationHistory")?.value == "neverVisible" }
        // Loading the default local profile again shows that the choice reached the user's account
        // settings as NEVER_VISIBLE.
        val saved = RepositoryManager.instance(app).userProfile.load(UserProfileRepository.userProfileDefaultLocalId())!!.execute()!!
        assertEquals(LocationHistory.NEVER_VISIBLE, saved.accountSettings!!.buddyBeacon!!.locationHistory)
        // Exactly one LocationHistory preference must remain after the reload and the save.
        assertEquals(1, (0 until beacon.preferenceScreen.preferenceCount).count { beacon.preferenceScreen.getPreference(it).key == "LocationHistory" })
    }

    @Test
    fun theFollowLinkShowsTheBuddysLastPosition() {
        val activity = open("https://thueringerwald.zendelix.com/bb/70400311/bb-5521")
        assertTrue(activity.current() is BuddyBeaconFollowFragment)
        // The position text gives coordinates with five decimals and then a timestamp on a second
        // line.
        assertTrue("Last position: 50.66170, 10.89720\n2024-06-01T07:40:00Z" in activity.awaitText("Last position"))
    }
}
