/*
 * Tests of the upgrade dialog's paywall pager: the count and content of its panels, padding that
 * matches the bottom bar, the upgrade button opening the sheet, and the video panel's muted
 * playback. openPaywall shows the dialog from the current fragment and waits until the pager has
 * an adapter before returning both. The video test calls the prepared listener itself and then
 * drives play and pause through page changes and taps on the overlay.
 */
package com.zendelix.showcase

import android.media.MediaPlayer
import android.view.View
import android.widget.TableLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.viewpager.widget.ViewPager
import app.obbetro.ObbeTroSheet
import app.paywall.PaywallComparisonView
import app.paywall.PaywallPanelView
import app.paywall.PaywallVideoPanelView
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import upgrade.UpgradeDialog

class PaywallTest : AppTestBase() {

    private fun openPaywall(): Pair<UpgradeDialog, ViewPager> {
        val activity = launch().get()
        val dialog = UpgradeDialog.newInstance()
        activity.current()!!.showFragment(dialog, null)
        idle()
        val pager = dialog.requireView().requireViewById<ViewPager>(R.id.paywall_pager)
        idleUntil { pager.adapter != null }
        return dialog to pager
    }

    /**
     * Only pages the ViewPager has already created are its children, so the comparison panel is
     * found only after the pager moves to item 3.
     */
    private inline fun <reified T> ViewPager.panel(): T = (0 until childCount).map(::getChildAt).filterIsInstance<T>().first()

    @Test
    fun upsellShowsThePanelsOfTheServersPagesThenTheComparisonAndItsButtonOpensTheSheet() {
        val (dialog, pager) = openPaywall()
        val adapter = pager.adapter!!
        assertEquals(4, adapter.count)

        val first = pager.panel<PaywallPanelView>()
        assertEquals("Maps that work without a signal", first.requireViewById<TextView>(R.id.title).text.toString())
        assertTrue(first.requireViewById<TextView>(R.id.description).text.startsWith("Save the topographic maps"))
        pager.panel<PaywallVideoPanelView>()
        pager.setCurrentItem(3, false)
        val comparison = pager.panel<PaywallComparisonView>()
        assertEquals(12, comparison.requireViewById<TableLayout>(R.id.table_body).childCount)

        // The bar height has to be measured and non-zero; the first panel's bottom padding and the
        // comparison placeholder's height both equal it.
        val barHeight = dialog.requireView().requireViewById<View>(R.id.paywall_bottom_bar).height
        assertTrue(barHeight > 0)
        assertEquals(barHeight, first.paddingBottom)
        assertEquals(barHeight, comparison.requireViewById<View>(R.id.placeholder).layoutParams.height)

        dialog.requireView().requireViewById<View>(R.id.button_upgrade).performClick()
        idle()
        // The sheet is looked up in the dialog's child fragment manager by its class name as the
        // tag.
        assertNotNull(dialog.childFragmentManager.findFragmentByTag(ObbeTroSheet::class.java.name))
    }

    @Test
    fun theVideoPlaysMutedWhileVisibleAndAllowedAndATapToggles() {
        val (_, pager) = openPaywall()
        val panel = pager.panel<PaywallVideoPanelView>()
        val video = shadowOf(panel.requireViewById<VideoView>(R.id.video))
        assertEquals("https://thueringerwald.zendelix.com/media/pro-3d-flight.mp4", video.videoURIString)
        val mediaPlayer = MediaPlayer()
        // The listener is invoked by hand with a shadowed MediaPlayer; a left volume of 0 shows
        // that playback starts muted.
        video.onPreparedListener.onPrepared(mediaPlayer)
        assertEquals(0f, shadowOf(mediaPlayer).leftVolume)

        // Not on Wi-Fi and no choice made: it stays still even when shown
        pager.setCurrentItem(1, false)
        assertTrue(video.currentVideoState != ShadowVideoView.START)

        // A tap on the overlay starts the video even though the automatic rule left it still.
        panel.requireViewById<View>(R.id.clickOverlay).performClick()
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Moving to another page pauses the video, and returning starts it again once a tap has
        // allowed playback.
        pager.setCurrentItem(2, false)
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        pager.setCurrentItem(1, false)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        panel.requireViewById<View>(R.id.clickOverlay).performClick()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
    }
}
