/*
 * Builds the page from one layout and follows the app's user profile live data, which calls show
 * with each new user, or null when logged out. show switches between the logged-out block and the
 * user row with logout, and passes the user to all three button sections. The sections report taps
 * to onAction, which opens lists of the user's own contents, downloads, challenges or account
 * pages in the main container. The last user seen is kept for the taps that need its id.
 */
package app.content

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.extensions.findProfileImage
import app.extensions.getDisplayName
import app.livedata.UserProfileLiveData
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageListener
import com.zendelix.showcase.community.mypage.MyPageSection
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.offline.OfflineContent
import community.LoginDialog
import formatting.Formatter
import navigation.Navigator
import search.QueryArguments
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R

/**
 * The community section, "my page": the user with the login or the logout, and the sections of
 * buttons that lead to the user's contents, the community and the account.
 */
class CommunityFragment : ModuleFragment(), MyPageListener {

    /**
     * Null before the first profile value and while logged out; the user row then does nothing on
     * tap.
     */
    private var user: User? = null

    override fun getModuleTitle(): CharSequence = getString(NavigationR.string.menu_community)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.fragment_my_page, container, false).apply {
            // Each section hands its button taps to onAction.
            sections(this).forEach { it.setListener(this@CommunityFragment) }
            findViewById<View>(R.id.my_page_login).setOnClickListener { Navigator.openLogin(this@CommunityFragment, null) }
            findViewById<View>(R.id.my_page_register).setOnClickListener { open(RegistrationFragment.newInstance(OAX(requireContext()), null)) }
            findViewById<View>(R.id.my_page_logout).setOnClickListener { LoginDialog.logOut(requireContext()) }
            findViewById<View>(R.id.my_page_user).setOnClickListener { user?.let { open(UserProfileFragment.newInstance(requireContext(), it.id)) } }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The live data is got with the Application, and its observer is tied to the view's
        // lifecycle.
        UserProfileLiveData.getInstance(requireContext().applicationContext as Application).observe(viewLifecycleOwner) { show(view, it) }
    }

    /**
     * The three button sections of the page; each view with these ids must be a MyPageSection.
     */
    private fun sections(view: View): List<MyPageSection> =
        listOf(R.id.my_page_circular_buttons, R.id.my_page_library_buttons, R.id.my_page_lower_buttons).map { view.findViewById<View>(it) as MyPageSection }

    private fun show(view: View, user: User?) {
        this.user = user
        val glide = OAGlide.with(this)
        // Every section gets the same user and an idle sync status.
        sections(view).forEach { it.updateContent(OAX(requireContext()), glide, Formatter.create(requireContext()), user, SyncStatus.IDLE) }
        // Logged out shows only the login block; logged in shows the user row and logout instead.
        view.findViewById<View>(R.id.my_page_logged_out).visibility = if (user == null) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.my_page_user).visibility = if (user == null) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.my_page_logout).visibility = if (user == null) View.GONE else View.VISIBLE
        // The extension takes a null user as well.
        view.findViewById<TextView>(R.id.my_page_user_name).text = user.getDisplayName()
        // The profile image loads only when the user has one, with the default image while it
        // loads.
        user.findProfileImage()?.let { image ->
            glide.load(OAImage.builder(image.id).build()).placeholder(R.drawable.user_profile_image_default).into(view.findViewById<ImageView>(R.id.my_page_user_image))
        }
    }

    override fun onAction(action: MyPageAction) {
        when (action) {
            MyPageAction.OPEN_TRACKS -> openOwn(NavigationR.string.community_myTracks, OoiType.TRACK)
            // Plans and tours both ask for tours with the plan label; they differ only in
            // withLabel, true for plans and false for tours.
            MyPageAction.OPEN_PLANS -> openOwn(NavigationR.string.myPlans, OoiType.TOUR, Label.PLAN, true)
            MyPageAction.OPEN_ROUTES -> openOwn(NavigationR.string.myTours, OoiType.TOUR, Label.PLAN, false)
            MyPageAction.OPEN_POIS -> openOwn(NavigationR.string.community_myPois, OoiType.POI)
            MyPageAction.OPEN_IMAGES -> openOwn(NavigationR.string.community_myImages, OoiType.IMAGE)
            MyPageAction.OPEN_BASKETS -> openOwn(NavigationR.string.ownLists, OoiType.BASKET)
            MyPageAction.OPEN_CONDITIONS -> openOwn(NavigationR.string.currentConditions, OoiType.CONDITION)
            MyPageAction.OPEN_FACILITY_LOCATIONS -> openOwn(NavigationR.string.my_facility, OoiType.FACILITY)
            MyPageAction.OPEN_SOCIAL_GROUPS -> openOwn(NavigationR.string.groups, OoiType.SOCIAL_GROUP)
            MyPageAction.OPEN_TEAM_ACTIVITIES -> openOwn(NavigationR.string.community_teamActivities, OoiType.TEAM_ACTIVITY)
            // No type: the list is of the user's contents of any type.
            MyPageAction.OPEN_COMMENTS -> openOwn(NavigationR.string.contributions, null)
            MyPageAction.OPEN_DOWNLOADS -> open(OfflineModuleFragment.newInstance(requireContext(), OfflineContent.ContentType.MAP))
            MyPageAction.OPEN_CHALLENGES -> open(ChallengesFragment.newInstance())
            MyPageAction.OPEN_MEMBERSHIP_PAGE -> openAccountPage(NavigationR.string.community_myPayments, "membership")
            MyPageAction.OPEN_PURCHASES -> openAccountPage(NavigationR.string.community_purchases, "purchases")
            // Scrolls so that the lower section's top is at the top; nothing happens when there is
            // no view.
            MyPageAction.SCROLL_TO_CONTRIBUTIONS -> view?.let { view ->
                view.findViewById<ScrollView>(R.id.my_page_scroll).scrollTo(0, view.findViewById<View>(R.id.my_page_lower_buttons).top)
            }
        }
    }

    /**
     * Without a label, withLabel stays true and has nothing to act on.
     */
    private fun openOwn(title: Int, type: OoiType?, label: Label? = null, withLabel: Boolean = true) {
        open(OoiListFragment.newInstance(getString(title), QueryArguments.builder().userContent(type, label, withLabel)))
    }

    /** The account's page on the server (membership or purchases) of the logged-in user. */
    private fun openAccountPage(title: Int, page: String) {
        // Example: page "purchases" gives the API server's "community/user/purchases.html" with
        // the user's id as the "user" parameter.
        val url = OAX(requireContext()).configuration.apiServer.url("community/user/$page.html").addQueryParameter("user", user?.id).build()
        open(WebViewFragment.newInstance(null, getString(title), url.toString()))
    }

    private fun open(fragment: ContentFragment) {
        // Opens the screen in the main content container; without a content listener nothing
        // opens.
        contentListener?.openFragment(fragment, null)
    }

    companion object {
        @JvmStatic
        fun newInstance(): CommunityFragment = CommunityFragment()
    }
}
