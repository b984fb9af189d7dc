/*
 * Drives the audio guide from the app's side: the detail screen's player, the guide's
 * location-based queue, controllers that mirror the guide or pause it, and the rule for reloading
 * guides by bounding box. Before each test the three singletons are rebuilt on this test's
 * application, and after each test the guide is stopped. Most checks poll with idleUntil, because
 * loading and playback finish on other threads while the main looper only moves when it is told
 * to.
 */
package com.zendelix.showcase

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import app.content.OoiDetailsFragment
import app.dradezo.DradeZoManager
import app.dradezo.DradeZoQueue
import app.dradezo.PlayerConnection
import app.fennolio.DradeZoController
import app.fennolio.DradeZoListener
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.AudioInfo
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.thueringerwald.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

class AudioGuideTest : AppTestBase() {

    private lateinit var guide: DradeZoManager

    @Before
    fun freshAudioGuide() {
        // The audio guide's singletons would keep an earlier test's application and API address
        val app = RuntimeEnvironment.getApplication()
        // Reads each class's Kotlin companion object through its static Companion field. It then
        // replaces that object's instance field with a new object built through the class's
        // Context constructor, using this test's application.
        for (type in listOf(PlayerConnection::class.java, DradeZoQueue::class.java, DradeZoManager::class.java)) {
            val holder = type.getField("Companion").get(null)
            ReflectionHelpers.setField(holder, "instance", ReflectionHelpers.callConstructor(type, ClassParameter.from(Context::class.java, app)))
        }
        // This is read only after the loop, once every instance field holds an object made for
        // this application.
        guide = DradeZoManager.getInstance(app)
    }

    @After
    fun stopGuide() {
        // This runs after every test, even a failed one, so a started guide does not carry over
        // into the next test.
        guide.stop()
    }

    /**
     * The provider name only labels the location. The tests use just the coordinates.
     */
    private fun at(latitude: Double, longitude: Double) = Location("gps").apply {
        this.latitude = latitude
        this.longitude = longitude
    }

    @Test
    fun detailsOfAnItemWithAudioShowThePlayerThatPlaysItsItems() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://poi/40211904"))).get()
        // isShown == true also covers the view not existing yet: a null view gives null, and the
        // wait goes on.
        idleUntil { activity.current() is OoiDetailsFragment && activity.findViewById<View>(R.id.audio_player_control_view)?.isShown == true }
        val name = activity.findViewById<TextView>(R.id.media_name)
        assertEquals("The tower on the Kickelhahn", name.text.toString())
        // The slider is expected to hold two pages for this item.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.audio_slider_view_pager).adapter!!.count)

        val controls = activity.findViewById<PlayerControlView>(R.id.audio_player_control_view)
        // playWhenReady is checked only after the player has reached STATE_READY.
        controls.findViewById<View>(R.id.exo_play).performClick()
        val player = controls.player!!
        idleUntil { player.playbackState == Player.STATE_READY }
        assertTrue(player.playWhenReady)

        // Moving the slider to page 1 must change both the shown title and the player's current
        // item, which becomes index 1.
        activity.findViewById<ViewPager>(R.id.audio_slider_view_pager).currentItem = 1
        idleUntil { name.text.toString() == "Wanderer's Nightsong" }
        assertEquals(1, player.currentMediaItemIndex)
        // The pause button clears playWhenReady at once, without any idling.
        controls.findViewById<View>(R.id.exo_pause).performClick()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun startedTheGuideQueuesTheGuidesAroundTheUserNearestFirstPlaysOneNowAndStopClearsIt() {
        val states = mutableListOf<Boolean>()
        // Only onActiveChanged is recorded, so the list holds each start and stop of the guide in
        // order.
        guide.addListener(object : DradeZoManager.DradeZoListener {
            override fun onActiveChanged(started: Boolean) {
                states.add(started)
            }
            override fun onMediaItemChanged(mediaItem: MediaItem?, detailed: OoiDetailed?) {}
            override fun onPausedChanged(paused: Boolean) {}
        })
        val wartburg = OAX(RuntimeEnvironment.getApplication()).contents().loadOoi("40211968").execute()!!
        // The item is queued before start. The check below shows it is not in the queue.
        guide.queueDradeZo(wartburg)
        guide.start()
        // The location goes straight to onChanged, as an update from the location source would.
        // The wait is for the queue to reach three items.
        guide.onChanged(at(50.6617, 10.8972))
        idleUntil { guide.exoPlayer!!.mediaItemCount == 3 }

        // Not started, the Wartburg was not queued; the Kickelhahn is nearer than the lodge, and the Wartburg too far
        assertEquals(listOf("61004001", "61004002", "61004003"), (0 until 3).map { guide.exoPlayer!!.getMediaItemAt(it).mediaId })
        // The expected description is the guide's name, a dash, and then the audio item's name.
        assertEquals("Kickelhahn lookout tower - The tower on the Kickelhahn", guide.getItemDescription(0))
        idleUntil { guide.getCurrentDetailed() != null }
        assertEquals("40211904", guide.getCurrentDetailed()!!.id)
        // single() fails unless exactly one notification is posted. Its tap intent must carry the
        // search intent's action.
        val notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(AppIntents.searchIntent(RuntimeEnvironment.getApplication()).action, shadowOf(notification.contentIntent).savedIntent.action)

        guide.pause()
        assertFalse(guide.exoPlayer!!.playWhenReady)
        guide.resume()
        assertTrue(guide.exoPlayer!!.playWhenReady)
        // Playing the Wartburg after start puts its item 61004004 just before 61004003 and makes
        // it current. This grows the list from three items to four.
        guide.playDradeZo(wartburg)
        idleUntil { guide.getCurrentDetailed()?.id == "40211968" }
        assertEquals(listOf("61004001", "61004002", "61004004", "61004003"), (0 until 4).map { guide.exoPlayer!!.getMediaItemAt(it).mediaId })

        // Stop must report false once, after the true from start. It must also release the player
        // and clear both the current item and the indexed items.
        guide.stop()
        assertEquals(listOf(true, false), states)
        assertNull(guide.exoPlayer)
        assertNull(guide.getCurrentMediaItem())
        assertNull(guide.getItemWithTitle(0))
    }

    @Test
    fun aPrivatePlayerPausesTheGuideWhichResumesAtItsEndWhileAMirrorShowsTheGuide() {
        val activity = launch().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)
        guide.start()
        guide.onChanged(at(50.6617, 10.8972))
        idleUntil { guide.getCurrentDetailed() != null }

        val mirror = ConstraintLayout(activity)
        // A REMOTE_ONLY mirror shows the guide's current item and uses the guide's own player
        // object, which the === check confirms.
        DradeZoController(activity, mirror, DradeZoController.PlayerType.REMOTE_ONLY)
        screen.addView(mirror)
        assertEquals(View.VISIBLE, mirror.visibility)
        assertEquals("Kickelhahn lookout tower - The tower on the Kickelhahn", mirror.findViewById<TextView>(R.id.media_name).text.toString())
        assertTrue(mirror.findViewById<PlayerControlView>(R.id.audio_player_control_view).player === guide.exoPlayer)

        val local = ConstraintLayout(activity)
        val reported = mutableListOf<String?>()
        val controller = DradeZoController(activity, local, DradeZoController.PlayerType.LOCAL_ONLY).apply {
            setListener(object : DradeZoListener {
                override fun onMediaIdChanged(mediaId: String?) {
                    reported.add(mediaId)
                }
            })
            // The local controller gets two items marked IS_FOR_DRADEZO, each with audio info.
            // Their ids match the guide's first two items.
            setMediaItems(listOf("61004001", "61004002").map { Image(it, relations = setOf(ImageSnippet.Relation.IS_FOR_DRADEZO), audioInfo = AudioInfo("x")) })
        }
        screen.addView(local)
        idleUntil { local.visibility == View.VISIBLE }
        // With false, the listener is told the id exactly once, which is checked after one idle.
        controller.playLocalMedia("61004002", false)
        idle()
        assertEquals(listOf<String?>("61004002"), reported)

        // With true, the local player starts. The wait lasts until it is ready and the guide's
        // player no longer wants to play.
        controller.playLocalMedia("61004002", true)
        val player = local.findViewById<PlayerControlView>(R.id.audio_player_control_view).player!!
        idleUntil { player.playbackState == Player.STATE_READY && !guide.exoPlayer!!.playWhenReady }
        assertFalse(guide.exoPlayer!!.playWhenReady)

        // Seeking to 100 ms before the end leaves a short stretch to play. Each round below
        // advances the looper by 50 ms, for at most 100 rounds, which is 5 seconds of player time.
        player.seekTo(player.duration - 100)
        // The player's clock is the looper's, which goes on only when told to
        repeat(100) {
            if (player.playbackState != Player.STATE_ENDED) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
        // Once the local item has ended, the guide plays again.
        assertTrue(guide.exoPlayer!!.playWhenReady)
    }

    @Test
    fun aControllerBuildsNoPlayerWhileDetachedAndPlaysTheAskedItemAlsoOnItsShownPage() {
        val activity = launch().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)
        val view = ConstraintLayout(activity)
        // No PlayerType is passed, so the controller's default type applies.
        val controller = DradeZoController(activity, view)
        controller.setOoiDetailed(OAX(activity).contents().loadOoi("40211904").execute()!!)
        // The items arrive after the view left the screen
        screen.addView(view)
        screen.removeView(view)
        idleUntil { view.visibility == View.VISIBLE }
        val controls = view.findViewById<PlayerControlView>(R.id.audio_player_control_view)
        // While detached, the controls get no player, even though the view is visible.
        assertNull(controls.player)

        screen.addView(view)
        // Asking for the same item twice must still end on page 1 and player index 1.
        controller.playMedia("61004002")
        controller.playMedia("61004002")
        idle()
        assertEquals(1, view.findViewById<ViewPager>(R.id.audio_slider_view_pager).currentItem)
        assertEquals(1, controls.player!!.currentMediaItemIndex)
    }

    @Test
    fun theGuidesAreLoadedAgainOnlyWhenTheBoxMovesAsItsRuleSays() {
        fun box(south: Double, west: Double) = BoundingBox(ApiLocation(south, west), ApiLocation(south + 0.1, west + 0.1))
        // Counts the requests to the audioguides endpoint that the test server has received.
        fun loads() = server.receivedRequests().count { it.startsWith("GET audioguides") }

        runBlocking {
            // box(south, west) is a 0.1-degree square. This one must return these two guides in
            // this order.
            assertEquals(listOf("40211904", "52700151"), guide.checkBboxForAudioGuides(box(50.6, 10.8))!!.map { it.id })
            guide.checkBboxForAudioGuides(box(50.6, 10.8))
            // After two calls on the same box, the count is two.
            assertEquals(2, loads())
            // Moving the south edge by 0.002 degrees causes no new load. Moving it by 0.01 degrees
            // causes one, and a box far away causes another.
            guide.checkBboxForAudioGuides(box(50.602, 10.8))
            assertEquals(2, loads())
            guide.checkBboxForAudioGuides(box(50.61, 10.8))
            assertEquals(3, loads())
            guide.checkBboxForAudioGuides(box(50.9, 10.3))
            assertEquals(4, loads())
        }
    }
}
