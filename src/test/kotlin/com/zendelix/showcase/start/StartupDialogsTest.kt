/*
 * Checks the order of the dialogs MainActivity shows on start. The splash shows once even when the
 * activity is recreated. Closing it leads into the tutorial wizard, whose last page hands over to
 * the login. showStartupDialogs shows one dialog per call, and its flag controls whether the
 * first-run prompt is allowed. The registration prompt, once closed, leads back into the startup
 * chain. Dialogs are found by tag in the current fragment's child manager, and press() idles so
 * the click's effects are visible.
 */
package com.zendelix.showcase.start

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.settings.KnowledgePageStore
import com.zendelix.showcase.settings.TourPathEditor
import community.LoginDialog
import community.RegistrationPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prompts.ContentPromptFragment
import splash.SplashDialog
import java.time.Duration

class StartupDialogsTest : AppTestBase() {

    /**
     * The nullable cast yields null when no fragment has the tag.
     */
    private fun MainActivity.dialog(tag: String) = current()!!.childFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun DialogFragment.press(which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        // Idling after the click lets the dismissal and any follow-up dialog take effect before
        // the next check.
        idle()
    }

    @Test
    fun splashShowsOnceAndOnClosingLeadsToTheWizardWhoseLastPageOffersTheLogin() {
        val controller = launch()
        // Recreating before idling, with exactly one splash afterwards, shows that recreation does
        // not add a second splash.
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is SplashDialog })

        // Two seconds of looper time are enough for the splash to close and the wizard to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.supportFragmentManager.fragments.none { it is SplashDialog })
        assertFalse(KnowledgePageStore(activity).isPending("tutorial_wizard_dialog"))
        val titles = mutableListOf<String>()
        // Each pass records the first page title of the wizard that is showing and presses Next;
        // the pass where the positive button reads otherwise presses it once more and ends the
        // loop.
        while (true) {
            val wizard = activity.dialog("tag_tutorial_wizard_dialog")!!
            titles += wizard.requireArguments().getParcelableArrayList<android.os.Bundle>("pages")!!.first().getString("title")!!
            if ((wizard.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text.toString() != "Next") {
                wizard.press(DialogInterface.BUTTON_POSITIVE)
                break
            }
            wizard.press(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals(listOf("Plan routes", "Maps", "Record tracks", "Navigation", "Discover", "Join in"), titles)
        // Finishing the wizard's last page opens the login dialog.
        assertTrue(activity.current()!!.hasChildFragment(LoginDialog::class.java.name))

        // A launch through a deep link shows no splash.
        assertNull(launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://tour/t1"))).get()
            .supportFragmentManager.findFragmentByTag("tag_splash_screen_dialog"))
    }

    @Test
    fun startupDialogsComeOneACallInOrderAndTheFirstRunPromptOnlyOnceWhenAllowed() {
        val activity = launch().get()

        // With true, the first call shows the wizard but not the content prompt.
        activity.showStartupDialogs(true)
        idle()
        assertTrue(activity.current()!!.hasChildFragment("tag_tutorial_wizard_dialog"))
        assertFalse(activity.current()!!.hasChildFragment(ContentPromptFragment::class.java.name))

        // With false, the next call moves on to the content prompt.
        activity.showStartupDialogs(false)
        idle()
        assertTrue(activity.current()!!.hasChildFragment(ContentPromptFragment::class.java.name))

        // Calling with false leaves the path-editor prompt pending, and the call with true clears
        // it.
        activity.showStartupDialogs(false)
        assertTrue(TourPathEditor(activity).shouldShowPrompt())
        activity.showStartupDialogs(true)
        assertFalse(TourPathEditor(activity).shouldShowPrompt())
    }

    @Test
    fun registrationOnLaunchShowsAfterInitializingAndItsCloseGoesOnWithTheStartupDialogs() {
        // Over a screen that a link opened: the back stack is cleared, and the dialog shows over the section
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://oois/31950312"))).get()

        // Started over a screen opened by a link, the prompt first empties the back stack and
        // marks itself as shown.
        activity.checkRegistrationOnLaunch()
        idleUntil { activity.current()!!.hasChildFragment("tag_registration_screen_dialog") }
        assertEquals(0, activity.fragmentAdapter.backStackSize)
        assertTrue(RegistrationPrompt(activity).wasShown())

        // Declining closes the prompt and continues with the wizard.
        activity.dialog("tag_registration_screen_dialog")!!.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.current()!!.hasChildFragment("tag_registration_screen_dialog"))
        assertTrue(activity.current()!!.hasChildFragment("tag_tutorial_wizard_dialog"))
    }
}
