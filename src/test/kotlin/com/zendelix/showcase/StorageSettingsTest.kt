/*
 * Robolectric tests of the storage settings screen, opened through the same intent the pack
 * database notification uses. storageScreen() launches that intent, checks the toolbar title and
 * returns the only child preference fragment; both tests start from it and press preferences by
 * key through the click extension. The first test stores a pro level and an HTTP cache entry,
 * clears the caches, then checks that both are gone and that a sync reset goes out. The second
 * starts PackDatabaseService by hand and sends it two start commands. It then follows the screen's
 * summary and enabled state, and counts the started broadcasts.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.livedata.UserMapsLiveData
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.offline.PackDatabaseService
import com.zendelix.showcase.settings.AppPreferenceFragment
import com.zendelix.showcase.settings.SettingsFragment
import com.zendelix.thueringerwald.R
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StorageSettingsTest : AppTestBase() {

    /**
     * The getter runs on every access, so it returns the application of the running test rather
     * than one captured when the instance was built.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** The storage screen as the pack database notification opens it. */
    private fun storageScreen(): AppPreferenceFragment {
        // The key becomes the preference root argument that the first test checks, and the title
        // becomes the toolbar title checked below.
        val activity = launch(AppIntents.storageScreenIntent(app, "app_storage_screen", "My downloads")).get()
        idle()
        val settings = activity.current() as SettingsFragment
        assertEquals("My downloads", settings.requireView().findViewById<Toolbar>(R.id.module_toolbar)!!.title)
        // single() fails the test if the settings fragment holds no child fragment or more than
        // one.
        return settings.childFragmentManager.fragments.single() as AppPreferenceFragment
    }

    /**
     * The !! makes an unknown key fail here with a NullPointerException, instead of the click
     * doing nothing.
     */
    private fun AppPreferenceFragment.click(key: String) = findPreference<Preference>(key)!!.performClick()

    @Test
    fun clearingTheCachesEmptiesThemAndResyncs() {
        val preferences = storageScreen()
        assertEquals("app_storage_screen", preferences.arguments?.getString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT))
        // A pro level of 1 and one fetched image give the clear something to remove; the size
        // check below proves the response really reached the cache.
        UserMapsLiveData.UserCache(app).setProLevel(1)
        val client = OABase.httpClient(app)
        // The body is read in full and the response is closed, so OkHttp writes the entry into the
        // client's disk cache before its size is read.
        client.newCall(Request.Builder().url(server.baseUrl() + "images/61003001").build()).execute().use { it.body!!.bytes() }
        val cache = client.cache!!
        assertTrue(cache.size() > 0)

        preferences.click("clear_cache")
        // The list hides while clearing runs and shows again when it is done, so the wait below
        // marks the end of the work.
        assertFalse(preferences.listView.isShown)
        await { preferences.listView.isShown }
        // After the clear, getProLevel returns Int.MIN_VALUE instead of the 1 set above.
        assertEquals(Int.MIN_VALUE, UserMapsLiveData.UserCache(app).getProLevel())
        assertEquals(0L, cache.size())
        // any() finds the reset among all broadcasts the application has sent.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == RepositoryManager.ACTION_SYNC_MANAGER_SAFE_RESET })
        await { server.receivedContentReachEvents().isNotEmpty() }
    }

    @Test
    fun packingTheMapDatabaseRunsOnceAndTellsTheStorageScreen() {
        val preferences = storageScreen()
        // Each received action is added here, so the final check can show the start was announced
        // exactly once.
        val started = mutableListOf<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                started.add(intent.action!!)
            }
        }, IntentFilter("com.zendelix.offline.PACK_DATABASE_STARTED"))

        preferences.click("pack_database")
        // Robolectric only records the started service intent and does not run it, so the test
        // builds the service itself from that intent.
        val intent = shadowOf(app).nextStartedService
        assertEquals(PackDatabaseService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(PackDatabaseService::class.java, intent).create()
        // isRunning is already true after create(), before any start command arrives.
        assertTrue(PackDatabaseService.isRunning())
        // The second start comes while the first one's work runs
        service.get().onStartCommand(intent, 0, 1)
        // Start id 2 arrives while id 1 is still busy; the single recorded start at the end shows
        // the work did not run twice.
        service.get().onStartCommand(intent, 0, 2)
        // Main looper tasks run one at a time until the start broadcast arrives, so the
        // in-progress summary and the disabled state can still be seen.
        while (started.isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        val pack = preferences.findPreference<Preference>("pack_database")!!
        assertEquals("Packing the map database…", pack.summary)
        assertFalse(pack.isEnabled)

        // The preference is enabled again only when packing has finished, and it then shows the
        // finished summary.
        await { pack.isEnabled }
        assertEquals("The map database is packed", pack.summary)
        assertEquals(listOf("com.zendelix.offline.PACK_DATABASE_STARTED"), started)
        // The service stops itself after the work, but isRunning turns false only once destroy()
        // runs.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(PackDatabaseService.isRunning())
    }
}
