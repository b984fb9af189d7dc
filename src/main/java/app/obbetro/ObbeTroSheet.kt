/*
 * Shows a bottom sheet that offers two subscription tiers, PRO and PRO+, as two selectable tabs
 * that share one benefits list, buy button, trial label and set of legal links. Each value from
 * the current-user observer applies the tab chosen by the launch arguments. Applying a tab
 * restyles both tab views, rebuilds the benefits list and starts observing that product's billing
 * state from the activity-scoped billing object. Each billing update sets the price and decides
 * whether the buy button is enabled, disabled because the tier is owned, or disabled because no
 * price is available. A buy tap then does one of four things: asks an anonymous user to log in,
 * starts a fresh purchase, switches an existing in-app store subscription, or shows a message
 * naming where the existing subscription was bought.
 */
package app.obbetro

import android.content.DialogInterface
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Dimension
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.billing.BillingService
import app.billing.PayedContent
import app.billing.Product
import app.content.ContentPage
import app.content.WebPage
import app.crop.CurrentUser
import app.extensions.isProPlusUser
import app.fragments.BaseBottomSheetFragment
import dialogs.MessageDialogs
import navigation.Navigator
import app.text.LocalizedText
import utils.DimensionUtils
import app.fragments.BillingViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import java.util.Locale
import com.zendelix.thueringerwald.R as AppR

/**
 * Implements MessageDialogs.Callback so that the login prompt's button result comes back through
 * onDialogResult.
 */
class ObbeTroSheet : BaseBottomSheetFragment(), MessageDialogs.Callback {

    /**
     * Called right after purchase or handleExistingSubscription hands the request to the billing
     * object; nothing here waits for the billing outcome first.
     */
    interface PurchaseListener {
        fun onPurchase()
    }

    /**
     * Set in onCreateView; every view lookup goes through it with ?. calls, so a lookup made
     * before inflation does nothing.
     */
    private var rootView: View? = null
    /**
     * Last value delivered by the current-user observer. It is null while nobody is logged in,
     * which makes startPurchase show the login prompt and makes the ownership checks read false.
     */
    private var user: User? = null
    /**
     * Tallest height the benefits list has had, in pixels. It only grows, and it stays 0 until the
     * list has been laid out at least once.
     */
    private var listHeight: Int = 0
    /**
     * PRO tab views. showProTheme and showProPlusTheme restyle these and the PRO+ views as a pair:
     * the selected tab gets the filled background with black text, the other gets the border with
     * white text.
     */
    private var proLayout: LinearLayout? = null
    private var proImage: ImageView? = null
    private var proText: TextView? = null
    private var proPriceText: TextView? = null
    private var proYear: TextView? = null
    private var proPlusLayout: LinearLayout? = null
    private var proPlusImage: ImageView? = null
    private var proPlusText: TextView? = null
    private var proPlusPriceText: TextView? = null
    private var proPlusYear: TextView? = null
    private var benefitsList: LinearLayout? = null
    /**
     * The buy button and trial label are shared by both tabs. The latest billing update of either
     * product sets their text, enabled state and click handler.
     */
    private var buyButton: StandardButton? = null
    private var trialText: TextView? = null

    /**
     * Set by the caller and may stay null; purchases still start then, but no one is notified.
     */
    @BaseFragment.Retained
    var listener: PurchaseListener? = null

    /**
     * lateinit, so it must be assigned in onCreate before either theme method calls getSkuDetails.
     */
    private lateinit var billingViewModel: BillingService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Obtained from the activity's ViewModelProvider, so every fragment of the same activity
        // shares this instance.
        billingViewModel = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The tab theme, prices and click handlers are only set up inside this observer. Every new
        // user value, null while nobody is logged in, re-applies the tab chosen by the arguments,
        // dropping any tab the user picked.
        CurrentUser.liveUser(this).observe(safeViewLifecycleOwner) { user ->
            this.user = user

            // Missing arguments or a false flag fall back to the PRO tab.
            if (arguments?.getBoolean(BUNDLE_KEY_PRO_PLUS_BUTTON_HIGHLIGHTED) == true) {
                showProPlusTheme()
            } else {
                showProTheme()
            }

            // Both tab listeners are set again on each user update, and each replaces the previous
            // listener on the same view.
            proLayout?.setOnClickListener {
                showProTheme()
            }

            proPlusLayout?.setOnClickListener {
                showProPlusTheme()
            }
        }
    }

    /**
     * The default locale's region, lowercased; for example DE becomes de. A locale without a
     * region matches none of the country branches below.
     */
    private val countryCode: String
        get() = Locale.getDefault().country.lowercase(Locale.ROOT)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false; the container only supplies layout parameters.
        rootView = inflater.inflate(AppR.layout.fragment_pro_and_pro_plus_landing_bottom_sheet, container, false)

        // The background image is loaded only when the layout contains the background view.
        rootView?.findViewById<ImageView?>(AppR.id.image_background)?.let { backgroundView ->
            OAGlide.with(this)
                .load(AppR.drawable.pro_banner_image_background)
                .into(backgroundView)
        }

        // Views are looked up once here. The theme and update methods run later from observers and
        // rely on these fields, skipping any view that was not found.
        proLayout = rootView?.findViewById(AppR.id.pro_layout)
        proImage = rootView?.findViewById(AppR.id.pro_imageview)
        proText = rootView?.findViewById(AppR.id.pro_text)
        proPriceText = rootView?.findViewById(AppR.id.pro_price_text)
        proYear = rootView?.findViewById(AppR.id.pro_year)

        proPlusLayout = rootView?.findViewById(AppR.id.pro_plus_layout)
        proPlusImage = rootView?.findViewById(AppR.id.pro_plus_image)
        proPlusText = rootView?.findViewById(AppR.id.pro_plus_text)
        proPlusPriceText = rootView?.findViewById(AppR.id.pro_plus_price_text)
        proPlusYear = rootView?.findViewById(AppR.id.pro_plus_year)

        benefitsList = rootView?.findViewById(AppR.id.benefits_list)
        buyButton = rootView?.findViewById(AppR.id.button_buy)
        trialText = rootView?.findViewById(AppR.id.text_trial)
        // The "maybe later" label is underlined across its full text and only closes the sheet.
        rootView?.findViewById<TextView?>(AppR.id.button_maybe_later)?.let { maybeLaterButton ->
            val text = getString(R.string.button_maybe_later)
            // Build a SpannableString for underlining
            val maybeLaterButtonText = SpannableString(text).apply {
                setSpan(UnderlineSpan(), 0, text.length, 0)
            }
            maybeLaterButton.text = maybeLaterButtonText

            maybeLaterButton.setOnClickListener {
                dismiss()
            }
        }

        return rootView
    }

    /**
     * Maps gb, fr and us to their own drawables. Every other region, including de, at and ch, gets
     * null, so the first benefit row shows no icon.
     */
    private fun getCountryMessageIcon(): Drawable? {
        val resourceId = when (countryCode) {
            "gb" -> AppR.drawable.community_pro_message_two_gb
            "fr" -> AppR.drawable.community_pro_message_two_fr
            "us" -> AppR.drawable.community_pro_message_two_us
            else -> null
        }

        return resourceId?.let {
            ContextCompat.getDrawable(requireContext(), resourceId)
        }
    }

    /**
     * Picks the PRO benefit strings for the region. de, at and ch share one set, and gb, fr and us
     * each have their own. All of these give five messages that end with the two shared ones,
     * while any other region gets four generic messages. Example: region CH lowercases to ch and
     * yields the three dach messages plus messages four and five.
     */
    private fun getBenefitMessages(): ArrayList<Int> {
        // The region is read once so that every comparison below uses the same value.
        val countryCode = countryCode
        val benefitMessages = arrayListOf<Int>()

        if (arrayOf("de", "at", "ch").contains(countryCode)) {
            benefitMessages.apply {
                add(R.string.community_pro_message_one_dach)
                add(R.string.community_pro_message_two_dach)
                add(R.string.community_pro_message_three_dach)
                add(R.string.community_pro_message_four)
                add(R.string.community_pro_message_five)
            }
        } else if (countryCode == "gb") {
            benefitMessages.apply {
                add(R.string.community_pro_message_one_gb)
                add(R.string.community_pro_message_two_gb)
                add(R.string.community_pro_message_three_gb)
                add(R.string.community_pro_message_four)
                add(R.string.community_pro_message_five)
            }
        } else if (countryCode == "fr") {
            benefitMessages.apply {
                add(R.string.community_pro_message_one_fr)
                add(R.string.community_pro_message_two_fr)
                add(R.string.community_pro_message_three_fr)
                add(R.string.community_pro_message_four)
                add(R.string.community_pro_message_five)
            }
        } else if (countryCode == "us") {
            benefitMessages.apply {
                add(R.string.community_pro_message_one_us)
                add(R.string.community_pro_message_two_us)
                add(R.string.community_pro_message_three_us)
                add(R.string.community_pro_message_four)
                add(R.string.community_pro_message_five)
            }
        } else {
            benefitMessages.apply {
                add(R.string.community_pro_message_one)
                add(R.string.community_pro_message_two)
                add(R.string.community_pro_message_three)
                add(R.string.community_pro_message_four)
            }
        }

        return benefitMessages
    }

    /**
     * Appends one row per benefit message to the given layout. It does not clear the layout, so
     * callers remove the old rows first. PRO+ uses four fixed messages, and PRO uses the regional
     * set from getBenefitMessages.
     */
    private fun addBenefits(view: LinearLayout?, proPlus: Boolean) {
        var benefitMessages = arrayListOf<Int>()

        if (proPlus) {
            benefitMessages.apply {
                add(R.string.community_pro_plus_message_one)
                add(R.string.community_pro_plus_message_two)
                add(R.string.community_pro_plus_message_three)
                add(R.string.community_pro_plus_message_four)
            }
        } else {
            benefitMessages = getBenefitMessages()
        }

        // One white-tinted checkmark drawable is shared by every row's ImageView. From Android Q
        // it is tinted through BlendModeColorFilter, and before that through the deprecated
        // PorterDuff call.
        val checkIcon = ContextCompat.getDrawable(requireContext(), AppR.drawable.ic_checkmark_24dp)?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                colorFilter = BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP)
            } else {
                @Suppress("DEPRECATION")
                setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }
        }

        benefitMessages.forEachIndexed { index, messageResource ->
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = resources.getDimensionPixelSize(AppR.dimen.activity_horizontal_margin)
                topMargin = DimensionUtils.dpToPx(requireContext(), 8F)
                marginEnd = resources.getDimensionPixelSize(AppR.dimen.activity_horizontal_margin)
            }

            val linearLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setLayoutParams(layoutParams)
                gravity = Gravity.CENTER_VERTICAL
            }

            // The icon is 20dp square with 4dp of padding on its end side, separating it from the
            // text.
            val imageSizeInPx = DimensionUtils.dpToPx(requireContext(), 20F)
            val imageView = ImageView(context).apply {
                setLayoutParams(LinearLayout.LayoutParams(imageSizeInPx, imageSizeInPx))
                setImageDrawable(checkIcon)
                setPadding(0, 0, DimensionUtils.dpToPx(requireContext(), 4F), 0)
            }
            linearLayout.addView(imageView)

            val textView = TextView(context).apply {
                text = resources.getString(messageResource)
                compoundDrawablePadding = DimensionUtils.dpToPx(requireContext(), 6F)
                // The textSize property takes scaled pixels, so 14 follows the user's font scale.
                textSize = 14F
                setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
                // Gives the white text a black shadow with radius 1 and no offset.
                setShadowLayer(1.0f, 0.0f, 0.0f, ContextCompat.getColor(requireContext(), R.color.oa_black))
            }

            // The first PRO benefit gets a country specific icon.
            if (index == 0 && !proPlus) {
                // Returns null outside gb, fr and us; passing null leaves the text's start
                // drawable empty.
                val drawable = getCountryMessageIcon()
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
            }

            linearLayout.addView(textView)

            view?.addView(linearLayout)
        }

        // Keep the list at its largest height so switching between PRO and PRO+ doesn't shrink it.
        if (view != null) {
            // view.height still holds the height from the last layout pass, because adding and
            // removing rows does not re-measure the layout at once. Example: the first call runs
            // before layout, height is 0 and nothing is pinned. After the user switches tabs with
            // a laid-out list of 320px, listHeight becomes 320 and stays there even if the new
            // list is shorter.
            listHeight = Math.max(listHeight, view.height)
        }
        // While listHeight is 0, no height is pinned and the layout's own height stays in effect.
        if (listHeight > 0) {
            view?.layoutParams?.height = listHeight
        }
    }

    /**
     * Binds the privacy and terms links. Each tap resolves the portal URL at click time and opens
     * it in a WebPage. Both theme methods call this, so the same listeners are replaced each time.
     */
    private fun bindLinks() {
        rootView?.findViewById<TextView?>(AppR.id.first_link)?.setOnClickListener {
            val privacyLink = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
            navigator().showFragment(WebPage.create(privacyLink), null)
        }
        rootView?.findViewById<TextView?>(AppR.id.second_link)?.setOnClickListener {
            val termsLink = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS)
            navigator().showFragment(WebPage.create(termsLink), null)
        }
    }

    /**
     * Rebinds the "see all benefits" link for the latest billing state. Both update methods use
     * this one view, so the last billing update to arrive decides where the link goes.
     */
    private fun bindBenefitsLink(user: User?, availability: BillingService.Availability?) {
        rootView?.findViewById<TextView?>(AppR.id.see_all_benefits)?.setOnClickListener {
            val proBenefitsLink = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO)

            // Without usable billing, the portal page opens as a plain WebPage.
            if (availability == null ||
                availability == BillingService.Availability.CURRENTLY_NOT_AVAILABLE ||
                availability == BillingService.Availability.NOT_SUPPORTED
            ) {
                navigator().showFragment(WebPage.create(proBenefitsLink), null)

                return@setOnClickListener
            }

            // Otherwise a ContentPage opens with the membership level added as the userLevel query
            // parameter. A missing user or membership sends 0, so userLevel=0 is appended.
            val userLevel = user?.membership?.level ?: 0

            val uri: Uri = Uri.parse(proBenefitsLink).buildUpon()
                .appendQueryParameter("userLevel", userLevel.toString())
                .build()

            navigator().showFragment(
                ContentPage.create(uri.toString()),
                null
            )
        }
    }

    /**
     * Applies one PRO billing update: the price, the benefits link and the buy button state. It
     * runs for every value the PRO billing observer delivers.
     */
    private fun updateProState(billingState: BillingService.BillingState?) {
        bindBenefitsLink(user, availability = billingState?.availability())
        // A null state clears the price text.
        proPriceText?.text = billingState?.price()

        // Show owned subscriptions.
        val ownedProState = user?.membership?.isProUser ?: false

        // Owning PRO takes precedence over availability: the button shows the membership label and
        // stays disabled whatever the store reports.
        if (ownedProState) {
            buyButton?.text = getString(R.string.landingpage_pro_button_yourMembership)
            buyButton?.isEnabled = false
            trialText?.visibility = View.GONE
        } else {
            // A missing state counts as currently not available. USER_NOT_LOGGED_IN still enables
            // the button, because startPurchase sends a null user to the login prompt.
            when (billingState?.availability() ?: BillingService.Availability.CURRENTLY_NOT_AVAILABLE) {

                BillingService.Availability.AVAILABLE,
                BillingService.Availability.USER_NOT_LOGGED_IN -> {
                    buyButton?.text = getString(R.string.purchase_proMember_none)
                    buyButton?.isEnabled = true
                    buyButton?.setOnClickListener { startPurchase(user) }
                    trialText?.visibility = View.VISIBLE
                    trialText?.text = getString(R.string.button_label_1monthtrial)
                }
                BillingService.Availability.CURRENTLY_NOT_AVAILABLE,
                BillingService.Availability.NOT_SUPPORTED -> {
                    buyButton?.text = getString(R.string.error_price)
                    // The click handler is removed as well as the button being disabled, so no
                    // purchase closure set by an earlier AVAILABLE update remains.
                    buyButton?.setOnClickListener(null)
                    buyButton?.isEnabled = false
                    trialText?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Selects the PRO tab. PRO gets the filled background, black text and larger text sizes, while
     * PRO+ gets the border, a white icon and text one or two sp smaller. The headline and list are
     * then rebuilt and PRO billing is observed. Each call registers another observer on the value
     * that getSkuDetails returns.
     */
    private fun showProTheme() {
        showProLogo()
        bindLinks()

        proPlusLayout?.setBackgroundResource(AppR.drawable.banner_border)
        proPlusImage?.setImageResource(AppR.drawable.ic_pro_plus_white_24dp)
        proPlusText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
        proPlusText?.setTextSize(Dimension.SP, 12F)
        proPlusPriceText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
        proPlusPriceText?.setTextSize(Dimension.SP, 14F)
        proPlusYear?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
        proPlusYear?.setTextSize(Dimension.SP, 11F)

        proLayout?.setBackgroundResource(AppR.drawable.banner_background)
        proImage?.setImageResource(AppR.drawable.ic_pro)
        proText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
        proText?.setTextSize(Dimension.SP, 14F)
        proPriceText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
        proPriceText?.setTextSize(Dimension.SP, 16F)
        proYear?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
        proYear?.setTextSize(Dimension.SP, 12F)

        val title = rootView?.findViewById<TextView?>(AppR.id.benefits_title)
        title?.text = getString(R.string.community_pro_headline)

        // Old rows are removed first because addBenefits only appends.
        benefitsList?.removeAllViews()
        addBenefits(benefitsList, false)

        val product = Product.SUBSCRIPTION_PRO
        // The SKU and its type come from the product using the current context; requireContext
        // throws if the fragment is detached.
        billingViewModel.getSkuDetails(product.sku(requireContext()), product.skuType(requireContext()))
            .observe(safeViewLifecycleOwner) { proState -> updateProState(proState) }
    }

    /**
     * Same flow as updateProState, but for PRO+: ownership is judged with isProPlusUser, and the
     * buy handler starts a PRO+ purchase.
     */
    private fun updateProPlusState(proPlusState: BillingService.BillingState?) {
        bindBenefitsLink(user, availability = proPlusState?.availability())
        proPlusPriceText?.text = proPlusState?.price()

        // Show owned subscriptions.
        val ownedProPlusState = user?.membership?.isProPlusUser() ?: false

        if (ownedProPlusState) {
            buyButton?.text = getString(R.string.landingpage_pro_button_yourMembership)
            buyButton?.isEnabled = false
            trialText?.visibility = View.GONE
        } else {
            // As for PRO, a missing state counts as currently not available.
            when (proPlusState?.availability() ?: BillingService.Availability.CURRENTLY_NOT_AVAILABLE) {

                BillingService.Availability.AVAILABLE,
                BillingService.Availability.USER_NOT_LOGGED_IN -> {
                    buyButton?.text = getString(R.string.purchase_proMemberPlus_none)
                    buyButton?.isEnabled = true
                    buyButton?.setOnClickListener { startPurchase(user, true) }
                    trialText?.visibility = View.VISIBLE
                    trialText?.text = getString(R.string.button_label_1monthtrial_plus)
                }
                BillingService.Availability.CURRENTLY_NOT_AVAILABLE,
                BillingService.Availability.NOT_SUPPORTED -> {
                    buyButton?.text = getString(R.string.error_price)
                    buyButton?.setOnClickListener(null)
                    buyButton?.isEnabled = false
                    trialText?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Puts the PRO logo into the shared subscription_logo view, tinted white.
     */
    private fun showProLogo() {
        rootView?.findViewById<ImageView>(AppR.id.subscription_logo)?.apply {
            setImageDrawable(AppCompatResources.getDrawable(requireContext(), AppR.drawable.ic_pro_70dp))
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Mirror of showProTheme with the roles swapped: PRO+ gets the filled background and black
     * text, and PRO gets the border and white text. It then rebuilds the list with the PRO+
     * messages and observes PRO+ billing.
     */
    private fun showProPlusTheme() {
        showProPlusLogo()
        bindLinks()

        proPlusLayout?.setBackgroundResource(AppR.drawable.banner_background)
        proLayout?.setBackgroundResource(AppR.drawable.banner_border)
        proPlusImage?.setImageResource(AppR.drawable.ic_proplus)
        proPlusText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
        proPlusText?.setTextSize(Dimension.SP, 14F)
        proPlusPriceText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
        proPlusPriceText?.setTextSize(Dimension.SP, 16F)
        proPlusYear?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_black))
        proPlusYear?.setTextSize(Dimension.SP, 12F)
        proImage?.setImageResource(AppR.drawable.ic_pro_white_24dp)
        proText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
        proText?.setTextSize(Dimension.SP, 12F)
        proPriceText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
        proPriceText?.setTextSize(Dimension.SP, 14F)
        proYear?.setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
        proYear?.setTextSize(Dimension.SP, 11F)

        val title = rootView?.findViewById<TextView?>(AppR.id.benefits_title)
        title?.text = getString(R.string.community_pro_plus_headline)

        benefitsList?.removeAllViews()
        addBenefits(benefitsList, true)

        val product = Product.SUBSCRIPTION_PRO_PLUS
        billingViewModel.getSkuDetails(product.sku(requireContext()), product.skuType(requireContext()))
            .observe(safeViewLifecycleOwner) { proPlusState -> updateProPlusState(proPlusState) }
    }

    /**
     * Puts the PRO+ logo into the same shared view, tinted white.
     */
    private fun showProPlusLogo() {
        rootView?.findViewById<ImageView?>(AppR.id.subscription_logo)?.apply {
            setImageDrawable(AppCompatResources.getDrawable(requireContext(), AppR.drawable.ic_pro_plus_70dp))
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Routes a buy tap. With no user, it shows a login prompt for the chosen tier. Otherwise any
     * PRO member, whichever tab was tapped, goes through handleExistingSubscription with the
     * tapped product as the new one and the other tier as the old one; everyone else gets a fresh
     * purchase. Example: a PRO member tapping the PRO+ button passes SUBSCRIPTION_PRO_PLUS as the
     * new product and SUBSCRIPTION_PRO as the old one.
     */
    private fun startPurchase(user: User?, proPlus: Boolean = false) {
        if (user == null) {
            showLoginDialog(proPlus)
            return
        }

        if (proPlus) {
            if (user.membership?.isProUser == true) {
                // handle existing PRO subscription
                handleExistingSubscription(
                    user,
                    Product.SUBSCRIPTION_PRO_PLUS,
                    Product.SUBSCRIPTION_PRO
                )
            } else {
                // handle purchase of PRO PLUS subscription
                purchase(Product.SUBSCRIPTION_PRO_PLUS)
            }
        } else {
            if (user.membership?.isProUser == true) {
                // handle existing subscription
                handleExistingSubscription(
                    user,
                    Product.SUBSCRIPTION_PRO,
                    Product.SUBSCRIPTION_PRO_PLUS
                )
            } else {
                // handle purchase of PRO subscription
                purchase(Product.SUBSCRIPTION_PRO)
            }
        }
    }

    /**
     * Starts a fresh purchase by passing the product's SKU, SKU type and payed content id to
     * consumePurchase, then notifies the listener. It returns without doing anything if the
     * product has no payed content or the fragment has no activity.
     */
    fun purchase(product: Product) {
        val payedContent = product.payedContent() ?: return
        val activity = activity ?: return
        val sku = product.sku(activity)
        val skuType = product.skuType(activity)

        billingViewModel.consumePurchase(activity, sku, skuType, payedContent.id())

        listener?.onPurchase()
    }

    /**
     * Handles a member who already holds a subscription. It takes the first PRO or PRO+
     * subscription that is active or cancelled, and returns silently if there is none. Only a
     * Google Play subscription bought in this app's project goes to launchPurchaseFlow; any other
     * subscription gets a message naming where it was bought.
     */
    private fun handleExistingSubscription(
        user: User,
        product: Product,
        productOld: Product
    ) {
        val subscription = user.membership?.subscriptions?.find {
            (it.payedContentId == PayedContent.PRO_PLUS.id() || it.payedContentId == PayedContent.PRO.id()) &&
                (it.status == Subscription.Status.ACTIVE || it.status == Subscription.Status.CANCELLED)
        } ?: return

        // buyPlace is compared with this app's project id string resource, and both conditions
        // must hold for the in-app path.
        if (subscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING &&
            subscription.buyPlace == resources.getString(R.string.app__project_id)
        ) {
            val payedContent = product.payedContent()
            val activity = activity

            // A missing payed content or activity skips the call and the listener without any
            // message.
            if (payedContent != null && activity != null) {
                val sku = product.sku(activity)
                val oldSku = productOld.sku(activity)
                val skuType = product.skuType(activity)

                // Passes the new product's SKU together with the old product's SKU, plus the new
                // product's type and payed content id.
                billingViewModel.launchPurchaseFlow(
                    activity,
                    sku,
                    oldSku,
                    skuType,
                    payedContent.id()
                )

                listener?.onPurchase()
            }
        } else if (subscription.platform == Subscription.Platform.GOOGLE_PLAY_BILLING) {
            // These dialogs use the class name as their tag, so onDialogResult ignores their
            // button presses.
            showDialog(
                MessageDialogs.builder()
                    .setMessage(
                        LocalizedText.create(requireContext(), R.string.alert_upgrade_sub_text_android)
                            .format(subscription.buyPlaceDisplayName)
                            .text()
                    )
                    .positiveButton(getString(R.string.ok))
                    .build(),
                MessageDialogs::class.java.name
            )
        } else if (subscription.platform == Subscription.Platform.APPLE_STORE) {
            // Apple store subscriptions get the iOS text, filled with the place where they were
            // bought.
            showDialog(
                MessageDialogs.builder()
                    .setMessage(
                        LocalizedText.create(requireContext(), R.string.alert_upgrade_sub_text_ios)
                            .format(subscription.buyPlaceDisplayName)
                            .text()
                    )
                    .positiveButton(getString(R.string.ok))
                    .build(),
                MessageDialogs::class.java.name
            )
        } else {
            // Any other platform value falls through to the web text.
            showDialog(
                MessageDialogs.builder()
                    .setMessage(
                        LocalizedText.create(requireContext(), R.string.alert_upgrade_sub_text_web)
                            .format(subscription.buyPlaceDisplayName)
                            .text()
                    )
                    .positiveButton(getString(R.string.ok))
                    .build(),
                MessageDialogs::class.java.name
            )
        }
    }

    /**
     * Both variants share the ASK_TO_LOGIN_DIALOG tag and differ only in their title and message.
     */
    private fun showLoginDialog(proPlus: Boolean) {
        if (proPlus) {
            showDialog(
                MessageDialogs.builder()
                    .title(getString(R.string.purchase_proMemberPlus_none))
                    .setMessage(getString(R.string.alert_login_pro_plus_text))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build(),
                ASK_TO_LOGIN_DIALOG
            )
        } else {
            showDialog(
                MessageDialogs.builder()
                    .title(getString(R.string.purchase_proMember_none))
                    .setMessage(getString(R.string.alert_login_pro_text))
                    .positiveButton(getString(R.string.ok))
                    .negativeButton(getString(R.string.cancel))
                    .build(),
                ASK_TO_LOGIN_DIALOG
            )
        }
    }

    override fun onDialogResult(fragment: MessageDialogs, which: Int) {
        // Only the login prompt is handled here. It is dismissed for any button, and only the
        // positive button opens the login screen.
        if (ASK_TO_LOGIN_DIALOG == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Navigator.openLogin(this)
            }
        }
    }

    // region Factory
    companion object {
        /**
         * Tag that links the login prompt to onDialogResult.
         */
        private const val ASK_TO_LOGIN_DIALOG = "ask_to_login_dialog"
        private const val BUNDLE_KEY_PRO_PLUS_BUTTON_HIGHLIGHTED = "pro_plus_button_highlighted"

        /**
         * Creates a new instance, optionally with the PRO+ option highlighted.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(proPlusButtonHighlighted: Boolean = false): ObbeTroSheet {
            // start_expanded is stored next to the tab flag; this class never reads it.
            val bundle = Bundle().apply {
                putBoolean("start_expanded", true)
                putBoolean(BUNDLE_KEY_PRO_PLUS_BUTTON_HIGHLIGHTED, proPlusButtonHighlighted)
            }

            return ObbeTroSheet().apply {
                arguments = bundle
            }
        }
    }
    // endregion

}
