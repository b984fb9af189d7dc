/*
 * Shows the screen after a track is saved, with a share button and, when the flight_video__enabled
 * resource is true, a 3D flight-video section. When the section is shown, the create button's icon
 * and click handler are rebuilt each time the current-user LiveData emits. A tap checks
 * connectivity, then membership, then whether the onboarding page is still pending. If the page is
 * pending, the wizard shows and its dismissal later opens the details screen. If it is not
 * pending, the details screen opens at once. Both actions read the snippet and images that create
 * stores in the arguments.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils
import androidx.core.content.ContextCompat
import app.crop.CurrentUser
import app.fragments.AnalyticsEvents
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.settings.KnowledgePageStore
import com.zendelix.thueringerwald.R
import app.extensions.isProPlusUser
import wizard.FeatureArgs
import wizard.FeatureDialog
import navigation.Navigator
import upgrade.UpgradeDialog
import network.NetworkUtils
import app.binding.ModuleLayoutBinding

class ShareTrackFragment : ModuleFragment(), FeatureDialog.OnboardingListener {

    private var flight3dText: TextView? = null
    private var flight3dImage: ImageView? = null
    private var createButton: StandardButton? = null
    private var shareButton: StandardButton? = null

    /**
     * Filters on the tag passed to Navigator.showWizard, so other onboarding dialogs do not
     * mark this page as shown.
     */
    override fun onOnboardingShown(fragment: FeatureDialog) {
        if ("dialog_onboarding" == fragment.tag) {
            // Once marked shown, isPending returns false, so later taps skip the wizard and go
            // straight to showSnippetDialog.
            KnowledgePageStore(requireContext()).markShown("flight_3d_video_creation")
        }
    }

    override fun onOnboardingDismissed(fragment: FeatureDialog) {
        // Dismissing the wizard continues to the same details screen that the no-wizard path at
        // the end of onFlightVideoClicked opens.
        if ("dialog_onboarding" == fragment.tag) {
            showSnippetDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // This runs on every view creation, so recreating the view records another view event.
        AnalyticsEvents.trackFragmentView(null, this)

        val binding = ModuleLayoutBinding.inflate(R.layout.fragment_end_track_share, inflater, container)

        val toolbar = binding.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        toolbar.title = getString(com.zendelix.navigation.R.string.track_saveDialog_title)

        flight3dText = binding.findView(R.id.text_3d_flight) as TextView?
        flight3dImage = binding.findView(R.id.image_3d_flight) as ImageView?
        createButton = binding.findView(R.id.button_create_3d_flight) as StandardButton?

        if (!resources.getBoolean(com.zendelix.navigation.R.bool.flight_video__enabled)) {
            createButton?.visibility = View.GONE
            flight3dImage?.visibility = View.GONE
            flight3dText?.visibility = View.GONE
        } else {
            createButton?.visibility = View.VISIBLE
            flight3dImage?.visibility = View.VISIBLE
            flight3dText?.visibility = View.VISIBLE

            // The create button gets its click listener only inside applyProButtonIcon. Until the
            // first emission, or whenever the feature flag is false, tapping it does nothing.
            // Observing with viewLifecycleOwner ties the observer to this view's lifetime.
            CurrentUser.liveUser(this).observe(viewLifecycleOwner) { user: User? ->
                applyProButtonIcon(user)
            }
        }

        shareButton = binding.findView(R.id.button_share) as StandardButton?
        shareButton?.setOnClickListener { view: View -> this.onShareClicked(view) }

        setContentView(binding.root)

        return binding.root
    }

    private fun applyProButtonIcon(user: User?) {
        // Users with either the pro flag or pro-plus membership get the checked icon. A null user
        // or membership falls to the plain icon.
        val isPro = user?.membership?.isProUser == true
        if (isPro || user?.membership?.isProPlusUser() == true) {
            createButton?.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_checked_white_24dp),
                null,
                null,
                null
            )
        } else {
            createButton?.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_white_24dp),
                null,
                null,
                null
            )
        }

        // The listener is replaced on each emission, so a tap uses the user from the latest
        // emission.
        createButton?.setOnClickListener { view: View -> this.onFlightVideoClicked(user, view) }
    }

    private fun onFlightVideoClicked(user: User?, view: View) {
        val isOnline = !NetworkUtils.isOffline(requireContext())
        if (!isOnline) {
            Toast.makeText(requireContext(), com.zendelix.navigation.R.string.alert_offline_text, Toast.LENGTH_SHORT).show()
            return
        }

        // This is true only when user and membership are non-null and neither check holds. A null
        // user or membership skips the upgrade dialog and continues to the wizard path.
        val isProUser = user?.membership?.isProUser == false && user.membership?.isProPlusUser() == false
        if (isProUser) {
            showFragment(UpgradeDialog(), null)
            return
        }

        // When arguments are null, a tap that passes the checks above has no effect.
        if (arguments != null) {
            val shouldShowFlightVideoInfo = KnowledgePageStore(requireContext()).isPending("flight_3d_video_creation")
            if (shouldShowFlightVideoInfo) {
                Navigator.showWizard(
                    this,
                    listOf(FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.FLIGHT_3D_VIDEOS)),
                    "dialog_onboarding"
                )
            } else {
                showSnippetDialog()
            }
        }
    }

    private fun onShareClicked(view: View) {
        if (NetworkUtils.isOffline(requireContext())) {
            Toast.makeText(
                context,
                com.zendelix.navigation.R.string.alert_sharing_online, Toast.LENGTH_SHORT
            ).show()
        } else {
            arguments?.let { safeArguments: Bundle ->
                val ooiSnippet = BundleUtils.getOoiSnippet(safeArguments, "ooi_snippet") ?: return
                val images = BundleUtils.getImages(safeArguments, "images") ?: return
                Navigator.openShare(this, ooiSnippet, images)
            }
        }
    }

    private fun showSnippetDialog() {
        val ooiSnippet = BundleUtils.getOoiSnippet(arguments ?: return, "ooi_snippet") ?: return
        // The snippet supplies id, title and type for the details fragment. Nothing opens when
        // contentListener is null.
        contentListener?.openFragment(OoiDetailsFragment.newInstance(ooiSnippet.id, ooiSnippet.title, ooiSnippet.type, ooiSnippet, null, null), null)
    }

    companion object {
        /**
         * These keys match the string literals read in onShareClicked and showSnippetDialog, so
         * renaming one means changing both.
         */
        private const val ARGUMENT_OOI_SNIPPET = "ooi_snippet"
        private const val ARGUMENT_IMAGES = "images"

        fun create(ooiDetailed: OoiDetailed): ShareTrackFragment {
            return ShareTrackFragment().also {
                it.arguments = Bundle().apply {
                    BundleUtils.put(this, ARGUMENT_OOI_SNIPPET, ooiDetailed.asSnippet())
                    BundleUtils.put(this, ARGUMENT_IMAGES, ooiDetailed.images)
                }
            }
        }
    }
}
