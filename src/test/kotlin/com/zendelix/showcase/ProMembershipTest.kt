/*
 * Tests of the pro membership sheet opened by the pro deep link, with offers injected into
 * BillingViewModel and membership data served by the stub server. Each test has to set activity
 * through openSheet or launch before it uses billing, because the getter reads the lateinit field.
 * offer and click both idle afterwards, so assertions see the updated views. The checks cover the
 * buy button's label and enabled state, the dialogs that are shown and the recorded
 * requestedPurchases.
 */
package com.zendelix.showcase

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.billing.BillingService
import app.content.WebViewFragment
import app.fragments.BillingViewModel
import app.obbetro.ObbeTroSheet
import billing.ProductType
import com.zendelix.thueringerwald.R
import community.LoginDialog
import dialogs.MessageDialogs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import purchase.PurchaseSuccessDialog

class ProMembershipTest : AppTestBase() {

    private lateinit var activity: MainActivity
    /**
     * The getter asks ViewModelProvider on every access, which returns the same model as long as
     * the activity is unchanged.
     */
    private val billing get() = ViewModelProvider(activity)[BillingViewModel::class.java]

    /**
     * logIn has to run before the launch; for a logged-in user the sheet is returned only after
     * the benefits title has loaded.
     */
    private fun openSheet(loggedIn: Boolean = false): ObbeTroSheet {
        if (loggedIn) {
            logIn()
        }
        activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("thueringerwald://pro"))).get()
        idleUntil { activity.current()!!.childFragmentManager.fragments.any { it is ObbeTroSheet } }
        // single fails the test if more than one sheet is attached.
        val sheet = activity.current()!!.childFragmentManager.fragments.filterIsInstance<ObbeTroSheet>().single()
        if (loggedIn) idleUntil { sheet.text(R.id.benefits_title).isNotEmpty() }
        return sheet
    }

    private fun ObbeTroSheet.text(id: Int) = requireView().requireViewById<TextView>(id).text.toString()

    private fun offer(sku: Int, price: String) =
        billing.offer(BillingService.SkuDetails(activity.getString(sku), BillingService.Availability.AVAILABLE, price)).also { idle() }

    private fun ObbeTroSheet.click(id: Int) = requireView().requireViewById<View>(id).performClick().also { idle() }

    @Test
    fun proLinkShowsTheUnpaidSheetAndBuyingWithoutAUserAsksToLogIn() {
        val sheet = openSheet()
        val buy = sheet.requireView().requireViewById<View>(R.id.button_buy)
        // Before any price is offered, the button shows error_price and is disabled.
        assertEquals(activity.getString(R.string.error_price), sheet.text(R.id.button_buy))
        assertFalse(buy.isEnabled)
        assertEquals(5, sheet.requireView().requireViewById<LinearLayout>(R.id.benefits_list).childCount)

        // Offering the pro SKU fills in the price and trial label and enables buying.
        offer(R.string.billing__sku_pro, "29,99 €")
        assertEquals("29,99 €", sheet.text(R.id.pro_price_text))
        assertEquals(activity.getString(R.string.button_label_1monthtrial), sheet.text(R.id.text_trial))
        assertTrue(buy.isEnabled)

        sheet.click(R.id.button_buy)
        // Without a user, buying asks to log in; confirming opens the login dialog, and no
        // purchase is requested.
        val ask = sheet.childFragmentManager.findFragmentByTag("ask_to_login_dialog") as MessageDialogs
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNotNull(sheet.childFragmentManager.findFragmentByTag(LoginDialog::class.java.name))
        assertTrue(billing.requestedPurchases.isEmpty())
    }

    @Test
    fun aUserWithoutMembershipStartsThePurchaseWhichLeavesThemUnpaid() {
        val sheet = openSheet(loggedIn = true)
        offer(R.string.billing__sku_pro, "29,99 €")

        sheet.click(R.id.button_buy)

        // A logged-in user without a membership starts exactly one purchase for the pro SKU, and
        // no success dialog appears.
        assertEquals(listOf(activity.getString(R.string.billing__sku_pro)), billing.requestedPurchases)
        assertNull(activity.supportFragmentManager.findFragmentByTag("tag_iap_success_dialog"))
    }

    @Test
    fun aMemberWhoBoughtOnTheWebIsToldWhereAndTheBenefitsOpenWithTheLevel() {
        // The membership has level 1 and an active pro subscription bought on the web, with a
        // display name for where it was bought.
        server.giveMembership("""{"level": 1, "subscriptions": [{"payedContentId": "pro", "status": "active", "platform": "web", "buyPlaceDisplayName": "thueringerwald.zendelix.com"}]}""")
        val sheet = openSheet(loggedIn = true)
        assertEquals(activity.getString(R.string.landingpage_pro_button_yourMembership), sheet.text(R.id.button_buy))

        sheet.click(R.id.pro_plus_layout)
        offer(R.string.billing__sku_pro_plus, "59,99 €")
        assertEquals(activity.getString(R.string.community_pro_plus_headline), sheet.text(R.id.benefits_title))
        // Buying the other tier shows a notice that names the web shop from the subscription
        // instead of starting a purchase.
        sheet.click(R.id.button_buy)
        val notice = sheet.childFragmentManager.findFragmentByTag(MessageDialogs::class.java.name) as MessageDialogs
        assertEquals(activity.getString(R.string.alert_upgrade_sub_text_web, "thueringerwald.zendelix.com"), notice.requireArguments().getString("message"))
        assertTrue(billing.requestedPurchases.isEmpty())

        sheet.click(R.id.see_all_benefits)
        // The benefits page URL carries the membership level of 1 as userLevel.
        assertEquals("https://thueringerwald.zendelix.com/pro.html?userLevel=1", (activity.current() as WebViewFragment).requireArguments().getString("url"))
    }

    @Test
    fun purchaseStatesShowProgressThenTheSuccessDialog() {
        activity = launch().get()

        // PREPARING_PURCHASE adds the progress dialog, IDLE removes it, and reportPurchased shows
        // the success dialog.
        billing.reportPurchaseState(BillingService.PurchaseState.PREPARING_PURCHASE)
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("tag_iap_progress_dialog"))
        billing.reportPurchaseState(BillingService.PurchaseState.IDLE)
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("tag_iap_progress_dialog"))

        billing.reportPurchased(ProductType.PRO_PLUS)
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("tag_iap_success_dialog") is PurchaseSuccessDialog)
    }
}
