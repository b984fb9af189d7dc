/*
 * Edits a single track: the base edit screen loads it through the view model, bindTrack copies it
 * into the form, and listeners set up in onCreateView write each change back through update calls
 * on the edit view model. onCreate must run first, because it reads the origin and end-tracking
 * flag that onCreateView and bindTrack depend on. Dialogs are told apart by their tag strings, and
 * onDialogResult and onDialogDismissed dispatch on those tags. In end-tracking mode, the first
 * bind can scan the gallery for photos taken during the track, offer to copy them, and import the
 * copies as gallery images in onFileCopied. Converting to a route goes through a custom navigation
 * event and a second view model, which this fragment observes.
 */
package app.content

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider

import app.crop.BaseViewModel
import app.crop.ConvertTrackToRouteViewModel
import app.crop.Navigator
import app.crop.Navigator.NavigationEvent
import app.dialogs.AppDialogFragment
import dialogs.MessageDialogs
import app.extensions.applyRoutingToPath
import app.extensions.findConsentSetting
import app.extensions.getMetrics
import app.extensions.textsBuilderOrNew
import app.fragments.CopyFileDialogFragment
import app.fragments.TrackReport
import app.gallery.GalleryImageFinder
import app.gallery.ImagePermissionDialog
import app.images.ImageFiles
import app.repository.CategoryRepository.TreeType
import app.permissions.PermissionUtils
import app.categories.CategoryPickerDialog
import app.obbetro.ObbeTroDialogFragment
import app.review.AppReview
import app.support.CategoryColors
import app.support.SimpleTextWatcher
import app.support.addViewToActivity
import app.support.setTextOrEmpty
import utils.DimensionUtils
import app.binding.ModuleLayoutBinding

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.MapOverlayType
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.thueringerwald.R

import tracking.TrackingSettings

import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * Ties the base edit screen to Track and its builder. The four listener interfaces receive results
 * from the category picker, dismissed app dialogs, the file copy dialog and the publish dialog,
 * and each result ends up in a view model call.
 */
class TrackEditFragment : BaseEditOoiFragment<Track, Track.Builder>(),
    CategoryPickerDialog.Listener,
    AppDialogFragment.DismissListener,
    CopyFileDialogFragment.Listener, ObbeTroDialogFragment.Listener {
    // View components
    private var scrollView: NestedScrollView? = null
    /**
     * Created in code in onCreateView instead of being inflated. It stays null when the root view
     * is not a CoordinatorLayout.
     */
    private var elevationProfileView: OoiElevationProfileView? = null
    private var shortDescriptionField: EditText? = null
    private var shortDescriptionLayout: FloatingLabelLayout? = null
    private var categoryButton: SelectionButton? = null
    /**
     * Built in code and inserted into the content container. bindTrack changes its visibility only
     * when the path carries a summary.
     */
    private var undoCropButton: StandardButton? = null
    private var headerText: TextView? = null
    private var publishSwitch: Switch? = null
    private var autoPublishSwitch: Switch? = null
    /**
     * Set in onCreate from the arguments, falling back to EDIT_TRACK. It decides how the save
     * button closes the screen and whether updateMapOverlays opens the community and share
     * screens.
     */
    private var origin: TrackOrigin? = null
    /**
     * True only when the creating argument says so. It hides the short description, swaps the
     * publish switch for the auto-publish consent switch, and enables the gallery photo
     * suggestion.
     */
    private var showEndTracking = false
    private lateinit var trackingSettings: TrackingSettings

    /**
     * The last non-null track passed to bindTrack. While it is still null, bindTrack knows it is
     * handling the first bind. onFileCopied takes author and source from it, and addFoundImages
     * uses it as its default input.
     */
    private var track: Track? = null

    /**
     * Holds the same instance that createViewModel returns, so code here can call the user,
     * consent, image-import and undo-cropping methods without casting.
     */
    private lateinit var editTrackViewModel: BaseViewModel
    /**
     * Created in onCreate and observed from onActivityCreated. It runs the track-to-route
     * conversion started by onNavigationEvent.
     */
    private lateinit var convertTrackToRouteViewModel: ConvertTrackToRouteViewModel

    /**
     * Stores the view model in a field as a side effect, because later code needs the concrete
     * type.
     */
    override fun createViewModel(): Navigator<Track, Track.Builder> {
        editTrackViewModel = ViewModelProvider(this).get(BaseViewModel::class.java)
        return editTrackViewModel
    }

    override fun getLayoutResId(): Int = R.layout.layout_edit_track

    /**
     * Opens the details screen for the bound track. Nothing happens if no track has been bound yet
     * or the track has no id.
     */
    override fun onReloadRequested() {
        track?.id?.let {
            getNavigation().show(OoiDetailsFragment.newInstance(it, null, OoiType.TRACK, null, null, null), null)
        }
    }

    /**
     * A null track only clears the stored track and leaves every view showing its previous values.
     */
    override fun bindTrack(track: Track?) {
        if (track == null) {
            this.track = null
            return
        }
        setTextOrEmpty(shortDescriptionField, track.texts?.short)
        categoryButton?.setSubText(track.category?.title)
        // The icon loads asynchronously. The callback reads the track's category again when it
        // fires and tints the icon with the category icon colour.
        track.category?.icon?.id?.let {
            OAGlide.with(this)
                .load(OAImage.builder(it).build())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        categoryButton?.setIcon(
                            resource,
                            CategoryColors.parseColor(track.category?.icon?.color)
                        )
                    }
                })
        }

        elevationProfileView?.bind(activity, OAGlide.with(this), getFormatter(), track)

        // Only the PUBLISHED workflow state checks the switch. Any other state, or missing meta,
        // leaves it unchecked.
        publishSwitch?.isChecked = track.meta?.workflow == Meta.WorkflowState.PUBLISHED

        // show undo cropping if there is original path and the was cropped
        val originalPath = track.path?.original
        // Cropped means both cut times are non-negative, start is strictly below end, and an
        // original path exists. Example: start 0 and end 3600 with an original path shows the
        // button, while start 500 and end 500 hides it. Without a summary the visibility is not
        // touched.
        val summary = track.path?.meta?.summary
        if (summary != null) {
            val startCutTime = summary.cutStartTime
            val endCutTime = summary.cutEndTime
            val isCropped = (startCutTime != null && endCutTime != null && startCutTime.toLong() >= 0 && endCutTime.toLong() >= 0
                    && startCutTime.toLong() < endCutTime.toLong()) && (originalPath != null)

            undoCropButton?.visibility = if (isCropped) View.VISIBLE else View.GONE
        }
        // Applies only when the dms flag is on and the current user does not own the track. The
        // switch is then enabled only if the track's permissions contain PUBLISH.
        if (resources.getBoolean(R.bool.dms__enabled) &&
            !RepositoryManager.instance(requireContext()).utils().isOwnedContent(track)
        ) {
            publishSwitch?.isEnabled = track.meta?.permissions?.contains(Permission.PUBLISH) == true
        }
        // The check that this.track is still null runs before the assignment at the end of the
        // method, so the suggestion fires only on the first non-null bind. Both the knowledge-page
        // key and the dialog key must still be allowed to show.
        if (showEndTracking) {
            val dialogSetting = DialogSettings(requireContext())
            if (dialogSetting.shouldShow("end_track_found_images_in_gallery_knowledge_page") &&
                dialogSetting.shouldShow("end_track_found_images_in_gallery_dialog  ") &&
                this.track == null
            ) {
                // Without storage permission an explanatory dialog is shown instead. A later grant
                // reaches addFoundImages through onRequestPermissionsResult, which then uses the
                // stored track.
                if (PermissionUtils.hasStoragePermission(requireContext())) {
                    addFoundImages(track)
                } else {
                    showDialog(ImagePermissionDialog.newInstance(), "add_images_request_permission_dialog")
                }
            }
        }
        // Assigned last so that the first-bind check above still sees the previous value.
        this.track = track
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base class inflates the layout. The non-null assertion makes this call throw if the
        // base returns no view.
        val binding = ModuleLayoutBinding(
            super.onCreateView(inflater, container, savedInstanceState)!!
        )

        // The secondary action button has no use on this screen and is hidden.
        getSecondaryButton()?.visibility = View.GONE

        // We need to add the elevation profile view by hand to the view container of CoordinatorLayout.

        val view = binding.root as? CoordinatorLayout

        if (view != null) {
            // Moves the scroll container down by 22dp. The margin is applied only when the
            // container's layout params support margins.
            scrollView = view.findViewById<NestedScrollView>(R.id.scroll_container)?.apply {
                val p = layoutParams
                if (p is ViewGroup.MarginLayoutParams) {
                    p.topMargin = DimensionUtils.dpToPx(requireContext(), 22f)
                    this.layoutParams = p
                }
            }

            // The profile view is passed to addViewToActivity and is also inserted into the
            // coordinator at the index of the sub-module container, so it comes just before that
            // container in child order. If that container is missing, the index is -1 and addView
            // appends the view at the end. ScrollingViewBehavior lays it out below the app bar.
            elevationProfileView = OoiElevationProfileView(requireContext()).also { profileView ->
                activity.addViewToActivity(profileView)
                val indexOfFragmentContainerSubModule =
                    view.indexOfChild(view.findViewById(R.id.fragment_container_sub_module))
                CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT
                ).also { lp ->
                    lp.behavior = AppBarLayout.ScrollingViewBehavior()
                }.also { lp ->
                    view.addView(profileView, indexOfFragmentContainerSubModule, lp)
                }
            }
        }

        shortDescriptionField = binding.findTypedView<EditText>(R.id.edit_track_short_description)
        addTextWatcher(shortDescriptionField, object : SimpleTextWatcher() {
            override fun onTextEdited(text: Editable) {
                // Runs on every text edit. It builds a new texts object with only the short text
                // replaced and stores it through the view model.
                getEditViewModel().update { currentData -> // Write description into currently existing localized texts
                    this.texts(
                        currentData.texts.textsBuilderOrNew().shortText(text.toString()).build()
                    )
                }
            }
        })

        // Hidden in end-tracking mode, where no short description is asked for.
        shortDescriptionLayout =
            binding.findView(R.id.edit_track_short_description) as FloatingLabelLayout?
        shortDescriptionLayout?.visibility = if (showEndTracking) View.GONE else View.VISIBLE

        categoryButton = binding.findView(R.id.selection_button_category) as SelectionButton?
        categoryButton?.setOnClickListener {
            // Reads the current edit data rather than the bound track, so the picker reflects
            // unsaved changes. It preselects the current category by its title.
            val track = getEditViewModel().getData().value
            val selectedCategories = HashSet<String>()
            if (track != null && track.category != null && track.category!!.id != null) {
                selectedCategories.add(track.category!!.id!!)
            }
            val dialog = CategoryPickerDialog.builder()
                .treeType(TreeType.ROUTING_TOUR_TREE)
                .title(resources.getString(R.string.category))
                .selectedTitles(listOf(track?.category?.title))
                .build()
            openSubModule(dialog)
        }
        // Uses a link-style theme and a borderless style. It becomes the second child of the
        // content container further below.
        undoCropButton = StandardButton(
            ContextThemeWrapper(
                context, R.style.AppTheme_Base_LinkTextButton
            ),
            null,
            R.style.Widget_AppCompat_Button_Borderless
        )
        undoCropButton!!.text = getString(R.string.undo_crop)
        val layoutParams: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        layoutParams.gravity = Gravity.CENTER
        undoCropButton!!.layoutParams = layoutParams
        // Only asks for confirmation. The actual undo runs in onDialogResult under the tag
        // "undo_cropping_dialog".
        undoCropButton!!.setOnClickListener {
            showDialog(
                MessageDialogs.builder()
                    .title(getString(R.string.undo_crop))
                    .message(getString(R.string.undo_crop_alert))
                    .positiveButton(getString(R.string.button_yes))
                    .negativeButton(getString(R.string.button_no))
                    .build(), "undo_cropping_dialog"
            )
        }
        // Hands the current, possibly unsaved, data to the crop screen. It does nothing while no
        // data is loaded.
        binding.findView(R.id.button_crop_track).setOnClickListener {
            getEditViewModel().getData().value?.let { openSubModule(TrackCropFragment.newInstance(it)) }
        }
        // The menu item is added at runtime, and returning true consumes the click. A positive
        // answer triggers CUSTOM_ACTION in onDialogResult, and onNavigationEvent turns that into a
        // conversion.
        binding.typedView<Toolbar>(R.id.toolbar).menu.add(R.string.convert_to_route).setOnMenuItemClickListener {
            showDialog(
                MessageDialogs.builder()
                    .message(getString(R.string.convert_to_route_alert))
                    .positiveButton(getString(R.string.button_yes))
                    .negativeButton(getString(R.string.button_no))
                    .build(), "convert_to_route_dialog"
            )
            true
        }
        // Index 1 places the undo button after the first child. If the container is missing, the
        // button is never attached.
        val contentContainer = binding.findView(R.id.content_container) as LinearLayout?
        contentContainer?.addView(undoCropButton, 1)
        headerText = binding.findView(R.id.header_community) as TextView?
        publishSwitch = binding.findView(R.id.switch_publish) as Switch?
        autoPublishSwitch = binding.findView(R.id.switch_auto_publish) as Switch?
        if (showEndTracking) {
            // The user is read once, from the view model's current value. If the user has not
            // loaded yet, both user and consent are null, and the publish section is hidden.
            val user = editTrackViewModel.getUser().value
            // Declared var because the switch listener replaces it, so each toggle builds on the
            // latest value.
            var consentSetting =
                user?.findConsentSetting("privacy", "consent.privacy.autoPublishTracks")
            // A missing or already granted consent hides the whole publish section. Otherwise only
            // the auto-publish switch is shown.
            if (consentSetting == null || consentSetting.value) {
                autoPublishSwitch?.visibility = View.GONE
                publishSwitch?.visibility = View.GONE
                headerText?.visibility = View.GONE
            } else {
                autoPublishSwitch?.text = getString(R.string.tracks_auto_publish)
                // Each toggle rebuilds the consent setting and the user and saves the user right
                // away, independent of the save button.
                autoPublishSwitch?.setOnCheckedChangeListener { _, isChecked ->
                    consentSetting = consentSetting?.newBuilder()?.value(isChecked)?.build()

                    user?.newBuilder()
                        ?.updateConsentSetting(consentSetting)
                        ?.build()
                        ?.let {
                            editTrackViewModel.setUser(it)
                            editTrackViewModel.saveUser()
                        }
                }
                autoPublishSwitch?.visibility = View.VISIBLE
                publishSwitch?.visibility = View.GONE
            }
        } else {
            // The message is returned only when a track that is not yet published would be made
            // public with a blank short description. In every other case it is null.
            bindPublishSwitch(publishSwitch, createConfirmationListener {
                if (getEditViewModel().getData().value?.meta?.workflow != Meta.WorkflowState.PUBLISHED &&
                    getEditViewModel().getData().value?.texts?.short.isNullOrBlank()
                ) getString(R.string.make_public_alert_text) else null
            })
        }
        // The community flag overrides all the visibility choices made above.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            autoPublishSwitch?.visibility = View.GONE
            headerText?.visibility = View.GONE
        }

        // saveChanges runs first, so the report is built from the data as it stood at save time.
        // For recorder tracks, closing waits until the review dialog is dismissed.
        getSaveButton()?.setOnClickListener {
            saveChanges()
            // Recorder tracks are closed later, when the review dialog is dismissed in
            // onDialogDismissed; other origins close right away.
            if (origin == TrackOrigin.TRACK_RECORDER) {
                getEditViewModel().getData().value?.let { TrackReport.sendTrackReport(it, this@TrackEditFragment) }
                AppReview.requestReview(this, "app_review_request_dialog")
            } else {
                getEditViewModel().navigate(NavigationEvent.CLOSE_SAVED)
            }
        }
        return binding.root
    }

    /**
     * After a permission change, the switch depends only on PUBLISH, whether or not the track is
     * owned.
     */
    override fun onPermissionsChanged(permissions: Set<Permission?>) {
        super.onPermissionsChanged(permissions)
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    /**
     * Only the FREE button acts: it dismisses the dialog and requests storage permission, and the
     * result arrives in onRequestPermissionsResult.
     */
    override fun onPublishDialogButton(
        dialogFragment: ObbeTroDialogFragment,
        button: ObbeTroDialogFragment.Button
    ) {
        if (button == ObbeTroDialogFragment.Button.FREE) {
            dialogFragment.dismiss()
            PermissionUtils.requestStoragePermission(this)
        }
    }

    /**
     * Only the first selected category is used, and an empty selection changes nothing.
     */
    override fun onActivitiesSelected(selectedCategories: List<CategoryTree>) {
        val category = selectedCategories.firstOrNull() ?: return
        getEditViewModel().update { currentData ->
            this.category(category)
            // GPX and recorded paths keep their geometry. Any other input type is rerouted for the
            // new category, and its metrics are recomputed from the rerouted path so they match
            // it.
            if (currentData.path.meta.inputType != InputType.GPX) {
                if (currentData.path.meta.inputType != InputType.RECORDED) {
                    val routedPath = currentData.path.applyRoutingToPath(category)
                    this.path(routedPath)
                    this.metrics(routedPath.getMetrics())
                }
            }
        }
    }

    /**
     * A null result URI shows a generic error toast and imports nothing.
     */
    override fun onFileCopied(fragment: CopyFileDialogFragment, resultUri: Uri?) {
        if (resultUri == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
        } else {
            val author = track?.meta?.author
            val source = track?.meta?.source
            // The imported image's meta is replaced with the author and source of the bound track,
            // and the image is marked as a gallery image. A null image from the import is ignored.
            editTrackViewModel.importImage(resultUri.toString()) { image ->
                if (image != null) {
                    val copyImage: Image =
                        image.newBuilder()
                            .meta(Meta.builder().author(author).source(source).build())
                            .addRelation(ImageSnippet.Relation.IS_GALLERY)
                            .build()
                    getEditViewModel().addImage(copyImage)
                }
            }
        }
    }

    /**
     * CUSTOM_ACTION starts the conversion of the current track's id and does nothing if there is
     * no id. Every other event goes to the base class.
     */
    override fun onNavigationEvent(navigationEvent: NavigationEvent) {
        if (navigationEvent == NavigationEvent.CUSTOM_ACTION)
            getEditViewModel().getData().value?.id?.let {
                convertTrackToRouteViewModel.convert(it)
            }
        else
            super.onNavigationEvent(navigationEvent)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // BUSY shows the loading state. DONE returns to idle and, if a tour came back, removes
        // this screen and opens the tour editor with the IMPORT origin. A null value or any other
        // status does nothing.
        convertTrackToRouteViewModel.getConversion().observe(getObservingOwner()) {
            if (it == null) {
                return@observe
            }
            when (it.getStatus()) {
                ConvertTrackToRouteViewModel.Status.BUSY -> setLoadingState(LoadingStateView.State.BUSY)
                ConvertTrackToRouteViewModel.Status.DONE -> {
                    setLoadingState(LoadingStateView.State.IDLE)
                    it.getTour()?.also { tour ->
                        getNavigation().pop()
                        getNavigation().show(TourEditFragment.newInstance(tour, TourEditFragment.Origin.IMPORT), null)
                    }
                }

                else -> {
                    // nothing to do
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing track id argument makes the fragment fail immediately instead of showing an
        // empty editor.
        if (arguments?.getString("ooi_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }
        this.origin = arguments
            ?.getSerializable(ARG_ORIGIN) as TrackOrigin? ?: TrackOrigin.EDIT_TRACK

        showEndTracking = arguments?.getBoolean("show_end_tracking_version") == true

        convertTrackToRouteViewModel =
            ViewModelProvider(this).get(ConvertTrackToRouteViewModel::class.java)
        trackingSettings = TrackingSettings(requireContext())
    }

    /**
     * Cycling mode is switched on when the category's overlays include CYCLING or MTB. For
     * recorder tracks, the community module is opened if it is not already present, and then the
     * share screen for the current data is shown.
     */
    override fun updateMapOverlays() {
        super.updateMapOverlays()
        val mapOverlayTypes: List<MapOverlayType> =
            getEditViewModel().getData().value?.category?.mapOverlays ?: emptyList()
        trackingSettings.setCycling(
            mapOverlayTypes.contains(
                MapOverlayType.CYCLING
            ) || mapOverlayTypes.contains(MapOverlayType.MTB)
        )

        if (origin == TrackOrigin.TRACK_RECORDER) {
            if (!getNavigation().hasModule("community")) {
                getNavigation().show(CommunityFragment.newInstance(), null)
            }

            val currentTrack = getEditViewModel().getData().value
            if (currentTrack != null) {
                getNavigation().show(ShareTrackFragment.create(currentTrack), null)
            }
        }
    }

    override fun onDialogResult(fragment: MessageDialogs, which: Int) {
        super.onDialogResult(fragment, which)
        // Each case dismisses its dialog and acts on the button that was pressed, using the tag
        // the dialog was shown with.
        when (fragment.tag) {
            "undo_cropping_dialog" -> {
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    editTrackViewModel.undoCropping()
                }
            }

            "found_images_in_gallery" -> {
                fragment.dismiss()
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {

                        // Maps each listed source URI to a new target whose name is the text after
                        // the source's last slash. Example: a source ending in "/images/123" gets
                        // a target named "123". Sources for which no target can be created are
                        // skipped.
                        val map = mutableMapOf<Uri, Uri>()
                        fragment.getItems()?.forEach { source ->
                            ImageFiles.createTargetUri(
                                this,
                                source.substringAfterLast("/")
                            )?.let { destination ->
                                map[Uri.parse(source)] = destination
                            }
                        }

                        showDialog(CopyFileDialogFragment.newInstanceForUris(map), "copy_file_dialog")
                    }

                    // Negative only postpones the gallery dialog, while neutral suppresses it for
                    // good.
                    DialogInterface.BUTTON_NEGATIVE -> {
                        DialogSettings(requireContext())
                            .postpone("end_track_found_images_in_gallery_dialog  ")
                    }

                    DialogInterface.BUTTON_NEUTRAL -> {
                        DialogSettings(requireContext()).neverShowAgain("end_track_found_images_in_gallery_dialog  ")
                    }
                }
            }

            "convert_to_route_dialog" -> {
                fragment.dismiss()
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getEditViewModel().navigate(NavigationEvent.CUSTOM_ACTION)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // request code of the storage permission request
        if (requestCode == 13) {
            grantResults.getOrNull(
                permissions.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            )?.let {
                if (it == PackageManager.PERMISSION_GRANTED) {
                    addFoundImages()
                }
            }
        }
    }

    /**
     * These resource ids supply the base screen's title and its delete, reset and save alerts.
     */
    override fun getTitleResId(): Int = R.string.crop_track

    override fun getDeleteAlertResId(): Int = R.string.delete_track_alert

    override fun getDeleteTitleResId(): Int = R.string.delete_track

    override fun getResetAlertResId(): Int = R.string.alert_reset_generic

    override fun getSaveAlertResId(): Int = R.string.alert_save_text
    /**
     * Dismissing the review dialog completes the recorder save by closing the screen. Dismissing
     * the permission info marks the knowledge page as never to be shown again, so later first
     * binds skip the suggestion.
     */
    override fun onDialogDismissed(fragment: AppDialogFragment?) {
        when (fragment?.tag) {
            "app_review_request_dialog" -> {
                getEditViewModel().navigate(NavigationEvent.CLOSE_SAVED)
            }

            "add_images_request_permission_dialog" -> {
                DialogSettings(requireContext()).neverShowAgain("end_track_found_images_in_gallery_knowledge_page")

                fragment?.dismiss()
            }
        }
    }

    /**
     * Defaults to the stored track. It returns early if the gallery dialog key may no longer be
     * shown.
     */
    private fun addFoundImages(track: Track? = this.track) {
        if (!DialogSettings(requireContext()).shouldShow("end_track_found_images_in_gallery_dialog  ")) {
            return
        }
        // Takes the first time of the first feature in the first segment. Failing that, it parses
        // the creation timestamp, and failing that, the current time, which is formatted and then
        // parsed back.
        val startTime =
            track?.path?.segments?.firstOrNull()?.main?.features?.firstOrNull()?.properties?.path("times")
                ?.firstOrNull()?.longValue()
                ?: (track?.meta?.timestamp?.createdAt
                    ?: getFormatter().date().fromMillis(System.currentTimeMillis()).format())
                    .let { getFormatter().date().parse(it).getMillis() }

        // Takes the last time of the last feature in the last segment. Otherwise it adds the
        // minimal duration to the start. Example: with no times and no duration, the end equals
        // the start.
        val endTime =
            track?.path?.segments?.lastOrNull()?.main?.features?.lastOrNull()?.properties?.path("times")
                ?.lastOrNull()?.longValue()
                ?: (startTime + (track?.metrics?.duration?.minimal?.toLong() ?: 0L))
        // The search window opens 30 minutes before the start. Example: a start at 10:00 searches
        // from 9:30 up to the end time.
        GalleryImageFinder.findImages(
            requireContext(),
            startTime - TimeUnit.MINUTES.toMillis(30),
            endTime
        ).takeIf {
            it.isNotEmpty()
        }?.let {
            // The URIs are passed as item strings, which onDialogResult reads back through
            // getItems. The do-not-show-again checkbox appears only once the dialog has been shown
            // at least twice.
            MessageDialogs.builder()
                .message(getString(R.string.photos_auto_alert_title))
                .positiveButton(getString(R.string.addPhotos))
                .negativeButton(getString(R.string.cancel))
                .items(it.map { uri -> uri.toString() }).also { builder ->
                    if (DialogSettings(requireContext())
                            .isShownAtLeast(
                                "end_track_found_images_in_gallery_dialog  ",
                                2
                            )
                    ) {
                        builder.checkboxText(getString(R.string.notShowAnymore))
                    }
                }.build()
                .also { dialogFragment ->
                    showDialog(dialogFragment, "found_images_in_gallery")
                }
        }
    }

    companion object {

        /**
         * Creates the editor with end-tracking mode turned off.
         */
        @JvmStatic
        fun createInstance(trackId: String, origin: TrackOrigin): TrackEditFragment {
            return createInstanceWithTracking(trackId, origin, false)
        }

        /**
         * The argument keys must match the ones onCreate reads. A missing id would make onCreate
         * throw.
         */
        @JvmStatic
        fun createInstanceWithTracking(
            trackId: String, origin: TrackOrigin,
            showEndTracking: Boolean
        ): TrackEditFragment {
            val args = Bundle()
            args.putString(
                "ooi_id", trackId
            )
            args.putBoolean(
                "show_end_tracking_version",
                showEndTracking
            )
            args.putSerializable(ARG_ORIGIN, origin)

            return TrackEditFragment().apply { arguments = args }
        }

        private const val ARG_ORIGIN = "arg_origin"

    }

    /**
     * TRACK_RECORDER delays closing until after the review request and opens the community and
     * share screens. EDIT_TRACK is the default when no origin argument is given.
     */
    enum class TrackOrigin {
        TRACK_RECORDER,
        EDIT_TRACK
    }
}
