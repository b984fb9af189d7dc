package com.zendelix.showcase

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.livedata.OfflineMapsLiveData
import app.livedata.UserMapsLiveData
import app.livedata.UserProfileLiveData
import com.zendelix.sdk.OABase
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import stubs.api.ApiServer

/** Starts the API stand-in for each test and launches MainActivity as Android does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    protected lateinit var server: ApiServer

    @Before
    fun startServer() {
        // The default view model factory keeps the first test's application for good
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        // So do the app's LiveData singletons and the local broadcasts, which would reach earlier tests' activities
        listOf(UserProfileLiveData, UserMapsLiveData, OfflineMapsLiveData).forEach { ReflectionHelpers.setField(it, "instance", null) }
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        server = ApiServer.start()
        System.setProperty("oa.api.url", server.baseUrl())
    }

    @After
    fun stopServer() {
        server.stop()
    }

    protected fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent))
            .setup()
            .also { idle() }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds or five seconds have passed (for work on other threads). */
    protected fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
    }

    protected fun MainActivity.current() = fragmentAdapter.currentFragment

    /** The view and all views below it. */
    protected fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** Gives the stand-in's user's credentials to the app, as a login does. */
    protected fun logIn(password: String = "rennsteig-1896") {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .edit().putString(OABase.PREFERENCE_CREDENTIALS, "anna.keller@mail.example:$password").commit()
    }
}
