/*
 * Drives an interactive tour-planning screen in which the user adds, drags, splits and deletes
 * route points on a map. Each edit goes to a TourPlannerViewModel, whose observed Tour comes back
 * through onChanged, which then redraws snippets, segments, the elevation profile, the tool
 * buttons and the save and tracking buttons. onCreate picks the view model owner and may switch
 * the alerts overlay on, onCreateView builds the tools card, the child search, suggest and
 * segment-list fragments and the bottom sheet, and onActivityCreated wires every view-model
 * observer and starts loading the tour. Dialog answers are told apart by tag in
 * onDialogButtonClicked, and map gestures and snippet action buttons go through companion helpers
 * that receive the fragment explicitly. A BUSY load state blocks map edits and locks the tools,
 * and runWithLoginCheck gates edits on tours with two or more segments in branded community
 * builds.
 */
package app.content

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import category.CategoryPickerFragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.ApiLocationWrapper
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapState
import com.zendelix.showcase.map.SnippetCardFragment
import com.zendelix.showcase.settings.KnowledgePageStore
import com.zendelix.thueringerwald.R

import coordinates.CoordinateSettings
import dialogs.SimpleDialogFragment
import app.extensions.FragmentUtils
import app.extensions.observeNonNull
import extensions.toApiLocation
import formatting.Formatter
import help.HelpFragment
import layers.MapLayerPreferences
import app.binding.ModuleLayoutBinding
import ui.UiUtils
import navsupport.NavigationSupport
import upgrade.UpgradeDialog
import tracking.TrackingController.TemplateMode
import screens.ScreenOpener
import search.SearchFragment
import search.SuggestFragment
import symbols.TourPlannerSymbols
import tourplanner.TourPlannerSegmentsFragment
import app.geo.TourPlannerViewModel
import app.geo.TourStatistics
import ui.BackStackListener
import ui.Haptics
import ui.SnippetFactory
import ui.ViewUtils
import utils.DimensionUtils
import app.crop.TourPlannerMapViewModel
import waypoint.WaypointBottomSheet

/**
 * Besides the picker, sheet and search listener interfaces, the class implements Observer<Tour>,
 * so the LiveData returned by viewModel.loadTour can deliver tours straight to onChanged without a
 * lambda.
 */
class TourPlannerFragment :
    BaseMapModuleFragment(),
    CategoryPickerFragment.Listener,
    WaypointBottomSheet.Listener,
    Observer<Tour>,
    SearchFragment.Listener,
    SuggestFragment.Listener,
    SuggestPickerFragment.Listener,
    ToolsCardView.ActionListener,
    TourPlannerSegmentsFragment.Listener {

    /**
     * Assigned in onCreate from either the activity's or this fragment's ViewModelStore.
     * onCreateView already reads it (isSnappingEnabled for the magnet icon), so nothing that
     * touches it may run before onCreate.
     */
    private lateinit var viewModel: TourPlannerViewModel
    private lateinit var formatter: Formatter

    /**
     * True when the view model lives in the activity's store. It is read from the arguments in
     * onCreate, defaulting to true, and decides on back press and in the exit dialog whether to go
     * home with edits kept or to close the module.
     */
    private var useSharedViewModelOwner = false

    /**
     * Created in onCreateView and used to ask whether the first-launch and beeline hint dialogs
     * are still pending. It stays null before the view exists, which is why every hint check goes
     * through a safe call.
     */
    private var settings: KnowledgePageStore? = null

    /**
     * Child fragments. They are created on the first view creation and looked up by tag after a
     * restore; suggestFragment starts hidden and is shown on top through a back stack entry.
     */
    private var wayPointsFragment: TourPlannerSegmentsFragment? = null
    private var searchFragment: SearchFragment? = null
    private var suggestFragment: SuggestFragment? = null

    private var toolbar: Toolbar? = null
    private var mapListSwitchButton: FloatingActionButton? = null
    /**
     * Bottom sheet behaviour of the segment list container. On phones the map tab hides it and the
     * list tab expands it; on tablets it stays expanded and cannot be dragged.
     */
    private var bottomSheet: BottomSheetBehavior<FrameLayout>? = null
    private var elevationProfileView: OoiElevationProfileView? = null

    /**
     * Floating card with the category, undo, redo and snapping tools. Its alpha doubles as a
     * visibility flag: several places make it clickable only when alpha is exactly 1 and the view
     * model is idle.
     */
    private var toolsCard: ToolsCardView? = null

    /**
     * The action layout holds two alternative children: a help text container and a container with
     * the save and tracking buttons. onChanged shows the buttons once the tour has a positive
     * length and the help text otherwise.
     */
    private var actionLayout: View? = null
    private var actionHelpContainer: View? = null
    private var actionButtonContainer: View? = null

    private var helpText: TextView? = null
    private var saveButton: StandardButton? = null
    private var startTrackingButton: StandardButton? = null

    /**
     * Last tour delivered to onChanged. It is compared with each incoming tour to detect a newly
     * loaded tour or GPX path, and it is checked before save, tracking and exit actions run.
     */
    private var tour: Tour? = null
    /**
     * Set only when this fragment switched the alerts overlay on itself. It survives configuration
     * changes through the saved state, so onSaveInstanceState switches the layer off again only if
     * it was turned on here.
     */
    private var autoEnabledAlertsLayer = false

    /**
     * Handles every tour emitted by the view model. It applies start and end points waiting in the
     * arguments, refreshes tools, buttons, the menu and the elevation profile, pushes snippets,
     * segments and the original path to the map view model, and moves the camera only for a
     * different tour or GPX path. A null tour only hides both action containers.
     */
    override fun onChanged(tour: Tour?) {
        // In 3D flight creation mode the screen only saves: a tour with changes is stored and the
        // rest of the update is skipped. A null tour in this mode falls through to the normal null
        // branch below.
        val isFor3dFlightCreation = arguments?.getBoolean("for_3d_flight_creation") ?: false
        if (isFor3dFlightCreation && tour != null) {
            if (viewModel.hasChanges()) {
                this.tour = tour
                viewModel.save()
            }
            return
        }

        // Both flags must be computed before this.tour is overwritten. Example: previous id "a"
        // and new id "b" set isLoadedNewTour; a GPX import that keeps the tour id but brings a new
        // path id is still caught by isLoadedNewGpxTour. Two null tours compare equal and count as
        // nothing new.
        val isLoadedNewTour = this.tour?.id != tour?.id
        val isLoadedNewGpxTour =
            tour?.path?.meta?.inputType == InputType.GPX && this.tour?.path?.id != tour?.path?.id
        // These arguments come from createForRoute, or are written back by the negative button of
        // the continue-editing dialog before changes are discarded.
        val extraStartPoint = arguments?.getParcelable<ApiLocationWrapper>(ARG_START_POINT)?.value()
        val extraEndPoint = arguments?.getParcelable<ApiLocationWrapper>(ARG_END_POINT)?.value()
        this.tour = tour

        if (tour != null) {
            // Removed as soon as a tour arrives, so later emissions of the same LiveData do not
            // add the points a second time.
            arguments?.remove(ARG_START_POINT)
            arguments?.remove(ARG_END_POINT)

            if (extraStartPoint != null || extraEndPoint != null) {
                // An empty undo and redo history means nothing has been edited, so the points are
                // added without asking; otherwise the dialog carries the points in its arguments
                // for onDialogButtonClicked to read back.
                if (!viewModel.canUndo() && !viewModel.canRedo()) {
                    // Nothing has been edited yet, so the points can be added directly
                    if (extraStartPoint != null) {
                        runWithLoginCheck { viewModel.addPoint(extraStartPoint) }
                    }
                    if (extraEndPoint != null) {
                        runWithLoginCheck { viewModel.addPoint(extraEndPoint) }
                    }
                } else {
                    // Ask the user
                    val dialog = SimpleDialogFragment
                        .builder()
                        .message(getString(NavigationR.string.modal_text_routeplaner_other_entry_point))
                        .positiveButton(getString(NavigationR.string.continueEditing))
                        .negativeButton(getString(NavigationR.string.appbuilder_modified_new))
                        .build()
                    if (extraStartPoint != null) {
                        // The literal keys equal ARG_START_POINT and ARG_END_POINT, which
                        // onDialogButtonClicked uses to read the points from the dialog's
                        // arguments.
                        dialog.arguments?.putParcelable("start_point", ApiLocationWrapper(extraStartPoint))
                    }
                    if (extraEndPoint != null) {
                        dialog.arguments?.putParcelable("end_point", ApiLocationWrapper(extraEndPoint))
                    }
                    showDialog(dialog, "continue_editing_other_entry_dialog")
                }
            }

            // Clickable only while fully opaque and idle. compareTo(1.0f) == 0 is an exact float
            // test, so a card in the middle of a fade, for example at alpha 0.6, stays unclickable
            // until createMapState's animation ends and a later update runs.
            toolsCard?.visibility = View.VISIBLE
            toolsCard?.isClickable =
                toolsCard?.alpha?.compareTo(1.0f) == 0 &&
                viewModel.loadState().value == TourPlannerMapViewModel.LoadState.IDLE

            // Undo and redo are only dimmed to half alpha; onToolClicked still forwards their taps
            // to the view model, which decides whether anything can be undone.
            toolsCard?.findTool(ToolButton.UNDO.name)?.alpha = if (viewModel.canUndo()) 1f else 0.5f
            toolsCard?.findTool(ToolButton.REDO.name)?.alpha = if (viewModel.canRedo()) 1f else 0.5f

            // A positive metrics length is the test for a tour with content; null metrics or a
            // length of 0 keep the help text and hide the reverse menu item.
            val showActionButton = (tour.metrics?.length ?: 0) > 0

            if (showActionButton) {
                // Containers are swapped only when the one to be shown is currently GONE, so
                // repeated emissions leave an already correct state untouched.
                if (actionButtonContainer?.visibility == View.GONE) {
                    actionHelpContainer?.visibility = View.GONE
                    actionButtonContainer?.visibility = View.VISIBLE
                }
            } else {
                if (actionHelpContainer?.visibility == View.GONE) {
                    actionHelpContainer?.visibility = View.VISIBLE
                    actionButtonContainer?.visibility = View.GONE
                }
            }

            // On tablets the menu belongs to the toolbar of the end app bar and is cleared before
            // inflating so items do not pile up on each emission; on phones it is inflated into
            // the search fragment's menu.
            val menu: Menu?
            if (isTablet()) {
                val toolbar = toolbar
                toolbar?.menu?.clear()
                toolbar?.inflateMenu(R.menu.tour_planner_menu)
                toolbar?.setOnMenuItemClickListener { menuItem -> onMenuItemClick(menuItem) }

                menu = toolbar?.menu
            } else {
                searchFragment?.inflateMenu(R.menu.tour_planner_menu)

                menu = searchFragment?.optionsMenu()
            }

            // GPX import is always offered, reset needs at least one segment, and reverse follows
            // the same length rule as the action buttons.
            menu?.findItem(R.id.button_import_gpx_track)?.isVisible = true
            menu?.findItem(R.id.tour_planner_reset)
                ?.isVisible = tour.path?.segments?.isNotEmpty() == true
            menu?.findItem(R.id.tour_planner_reverse)?.isVisible = showActionButton

            // The module controller is updated only when the profile first turns visible, so the
            // layout is recomputed once rather than on every edit.
            if (elevationProfileView?.visibility != View.VISIBLE) {
                elevationProfileView?.visibility = View.VISIBLE
                moduleController()?.update()
            }

            // The profile receives the whole tour on every emission, so it always shows the
            // current path.
            elevationProfileView?.setData(oax(), OAGlide.with(this), formatter, tour)

            // Tours carrying the PLAN label get the draft wording on the save button.
            saveButton?.setText(
                if (tour.hasLabel(Label.PLAN)) NavigationR.string.save_draft else NavigationR.string.save,
            )

            val isIdle = viewModel.loadState().value == TourPlannerMapViewModel.LoadState.IDLE

            // Without unsaved changes the buttons need a savable tour and an idle view model; with
            // changes only idleness counts. Example: unchanged, savable and BUSY gives disabled;
            // changed and IDLE gives enabled.
            saveButton?.isEnabled = if (!viewModel.hasChanges()) viewModel.isSavable() && isIdle else isIdle
            startTrackingButton?.isEnabled = if (!viewModel.hasChanges()) viewModel.isSavable() && isIdle else isIdle

            // Each snippet is paired with a symbol built from its position in the list, so the
            // order returned by viewModel.snippets() decides which symbol each point gets.
            getMapViewModel().setSnippets(
                viewModel.snippets().mapIndexed { index, snippet ->
                    snippet to TourPlannerSymbols.forSnippet(requireContext(), index, snippet)
                }.toMap(),
            )
            // A tour without a path or segments passes null to the map view model instead of an
            // empty map.
            getMapViewModel().setSegments(
                tour.path?.segments?.map { segment ->
                    segment to TourPlannerSymbols.forSegment(requireContext(), segment)
                }?.toMap(),
            )

            // The original path, when present, is keyed by the tour itself and drawn from its
            // GeoJSON; a tour without one passes null.
            getMapViewModel().setOriginalPaths(
                tour.path?.original
                    ?.let { original -> mapOf(tour to TourPlannerSymbols.forOriginalPath(original.asGeoJson())) }
                    ?.toMap(),
            )

            // The camera moves to the tour only for a freshly loaded tour that brought no start or
            // end point, or for any newly imported GPX path; ordinary edits leave the camera where
            // the user put it.
            if (((isLoadedNewTour && extraStartPoint == null && extraEndPoint == null) || isLoadedNewGpxTour)) {
                withMapInteraction { interaction -> showTourOnMap(tour, interaction) }
            }
        } else {
            // Without a tour neither help text nor buttons are shown.
            actionHelpContainer?.visibility = View.GONE
            actionButtonContainer?.visibility = View.GONE
        }
    }

    /**
     * Every query change from the search bar is forwarded to the suggest fragment;
     * submitSearchQuery reuses this path.
     */
    override fun onQueryChanged(fragment: SearchFragment?, query: String) {
        suggestFragment?.search(query)
    }

    /**
     * Shows the busy state of the suggestions in the search bar while the suggest fragment is visible.
     */
    override fun onBusyStateChanged(fragment: SuggestFragment, busy: Boolean) {
        searchFragment?.setBusy(busy && !fragment.isHidden)
    }

    /**
     * Returns false while the view model is BUSY so the click is not consumed; otherwise the tap
     * adds a point at that position, behind the login gate, and reports the click as handled.
     */
    override fun onMapClick(fragment: MapFragment, point: LatLng): Boolean {
        if (viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
            return false
        }

        Haptics.click(context)

        runWithLoginCheck {
            viewModel.addPoint(point.toApiLocation())
        }

        return true
    }

    override fun onSegmentClick(fragment: MapFragment, segment: Segment, point: LatLng) {
        // A segment with fewer than two joined coordinates has no line to pick a point on, so the
        // click is ignored.
        if ((segment.main?.joinedCoordinates()?.size ?: 0) < 2) {
            return
        }

        withMapInteraction { interaction -> selectSegmentPoint(point, this, segment, interaction) }
    }

    /**
     * Only a row without a snippet, an empty segment, reacts. It opens a suggest picker over the
     * start container that searches near the last segment's point or, when that is missing or
     * invalid, near the centre of the visible map.
     */
    override fun onSegmentClicked(fragment: TourPlannerSegmentsFragment, index: Int, snippet: OoiSnippet?) {
        if (!FragmentUtils.isActive(this)) return

        if (snippet == null) {
            // Empty segment, propose to search
            val types = Suggestion.Type.values().toMutableSet()
            types.remove(Suggestion.Type.TOUR)
            types.remove(Suggestion.Type.SEARCH)
            types.remove(Suggestion.Type.REGION)

            var searchLocation: ApiLocation? = tour?.path?.segments?.lastOrNull()?.meta?.point

            if (searchLocation?.isValid != true) {
                // searchLocation is a var captured by this lambda; the map centre ends up in the
                // query only if the block has run by the time the query is built below.
                withMapInteraction { interaction -> searchLocation = interaction.visibleBounds().center }
            }

            val queryBuilder = SuggestQuery.builder()
                .types(types)

            // Copied into a val so the null and validity checks can smart-cast the captured var.
            val location = searchLocation
            if (location != null && location.isValid) {
                // Search coordinate provided
                queryBuilder.location(location.latitude, location.longitude)
            }

            // The picker goes on the back stack under its tag. The pick callbacks pop it again,
            // and createMapState and isDrawerEnabled look for that tag to treat the search as
            // visible.
            childFragmentManager.beginTransaction().replace(
                R.id.fragment_container_sub_module_start,
                SuggestPickerFragment.newInstance(
                    queryBuilder.build(),
                    getString(NavigationR.string.search_placeholder),
                    false,
                    true,
                ),
                "suggest_picker_fragment",
            )
                .addToBackStack("suggest_picker_fragment")
                .commit()
        }
    }

    /**
     * A search suggestion is handled like typing its title into the search bar.
     */
    override fun onSearchSuggestionClicked(fragment: SuggestFragment, suggestion: SearchSuggestion) {
        submitSearchQuery(searchFragment, suggestion.title)
    }

    /**
     * Inside the user callback the search collapses and the map tab is selected first; panelTabs()
     * is asserted non-null. A null user is sent to login, a pro member to coordinate entry in the
     * configured format, and anyone else gets the upgrade dialog.
     */
    override fun onEnterCoordinatesClicked(fragment: SuggestFragment, suggestion: EnterCoordinatesSuggestion?) {
        UiUtils.loadUser(fragment) { user ->
            searchFragment?.collapse()
            panelTabs()!!.select(PANEL_TAB_MAP_ITEM, true)

            if (user == null) {
                ScreenOpener.openLogin(fragment)
            } else if (user.membership?.isProUser == true) {
                navigator().open(
                    EnterCoordinatesFragment.newInstance(
                        EnterCoordinatesFragment.Source.TOUR_PLANNER_MAP,
                        CoordinateSettings.getFormat(requireContext()),
                    ),
                    null,
                )
            } else {
                showDialog(UpgradeDialog.newInstance(), null)
            }
        }
    }

    /**
     * Only the first selected category is applied; an empty selection changes nothing.
     */
    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        selectedCategories.firstOrNull()?.let {
            viewModel.setCategory(it)
        }
    }

    /**
     * On a phone, back first returns from the list tab to the map tab. Otherwise, with drawers
     * enabled and an activity-scoped model, it just delegates; in every other case the exit dialog
     * is offered when the superclass did not handle back, and its being shown counts as handled.
     */
    override fun onBackPressed(): Boolean {
        if (!isTablet()) {
            // On phones we need to be on the map to navigate away from this module
            if (panelTabs()?.selectedTag() == PANEL_TAB_LIST_ITEM) {
                panelTabs()!!.select(PANEL_TAB_MAP_ITEM, true)
                return true
            }
        }

        return if (isDrawerEnabled() && useSharedViewModelOwner) {
            super.onBackPressed()
        } else {
            // Ask for confirmation when closing the TourPlannerFragment from the map
            val handledSuper = super.onBackPressed()
            handledSuper || showExitDialogIfNeeded()
        }
    }

    /**
     * Builds the map state and, as side effects, animates the FAB, tools card and action layout to
     * match the drawers and search. The bottom padding grows by the action layout height only on
     * phones with both drawers closed. Example: a base padding of 100 px and an action layout of
     * 56 px give 156 px.
     */
    override fun createMapState(): MapState {
        val context = context

        val builder = super.createMapState().newBuilder()

        val drawer = leftDrawer()
        val isLeftDrawerOpen = drawer?.isOpen() ?: false
        val isRightDrawerOpen = isRightDrawerOpen()
        // Joined UI mode or an open left drawer fades the FAB out and drops its vertical offset.
        val isJoinedUIModeActive = isLeftDrawerOpen || isJoinedUiMode()

        // Cancelling first keeps an earlier animation from finishing on stale targets.
        mapListSwitchButton?.apply {
            animate()?.run {
                cancel()

                alpha(if (isJoinedUIModeActive) 0.0f else 1.0f)
                translationY(
                    if (isJoinedUIModeActive) 0.0f
                    else builder.fabOffset(activity).toFloat(),
                )
            }
        }

        // Tablets and a detached fragment with no context reserve no height for the action layout.
        val actionLayoutHeight =
            if (isTablet() || context == null) 0
            else context.resources.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height)

        builder.withBottomPadding(
            builder.bottomPadding().let { offset ->
                when {
                    isRightDrawerOpen -> offset
                    isLeftDrawerOpen -> offset
                    else -> offset + actionLayoutHeight
                }
            },
        ).withAutoPadding(false)

        // Search counts as visible when the suggest list is shown or the picker fragment exists.
        // The elvis binds tighter than ||, and childFragmentManager is only queried while a
        // context exists.
        val isSearchFragmentVisible = suggestFragment?.isHidden?.not() ?: false ||
            context != null && childFragmentManager.findFragmentByTag("suggest_picker_fragment") != null

        val toolsAlpha: Float
        val toolsOffsetX: Float
        val toolsOffsetY: Float

        // An open left drawer hides the tools with no offset. Otherwise they fade out for an open
        // right drawer or a visible search and shift to clear the bottom padding and half the side
        // padding.
        if (leftDrawer()?.isOpen() == true) {
            toolsAlpha = 0.0f
            toolsOffsetX = 0.0f
            toolsOffsetY = 0.0f
        } else {
            toolsAlpha = when {
                isRightDrawerOpen() -> 0.0f
                isSearchFragmentVisible -> 0.0f
                else -> 1.0f
            }

            // In drawer mode the status bar height is added; the value is applied negated below,
            // so the card moves up. Example: a 24 px status bar and 156 px bottom padding lift the
            // card by 180 px.
            toolsOffsetY =
                if (isDrawerEnabled() && context != null) {
                    DimensionUtils.statusBarHeight(context).toFloat() + builder.bottomPadding()
                } else {
                    builder.bottomPadding().toFloat()
                }

            // Half the side padding, so 32 px of side padding moves the card 16 px to the right.
            toolsOffsetX = builder.sidePadding() / 2.0f
        }

        // Same rule as in onChanged: only a fully opaque card in an idle state accepts taps.
        toolsCard?.isClickable = toolsAlpha == 1.0f &&
            viewModel.loadState().value == TourPlannerMapViewModel.LoadState.IDLE

        toolsCard?.animate()?.cancel()
        toolsCard?.animate()
            ?.alpha(toolsAlpha)
            ?.translationX(toolsOffsetX)
            ?.translationY(-toolsOffsetY)
            ?.start()

        // The action layout slides down by its own measured height whenever search or a drawer
        // covers it, rises by the status bar height in drawer mode, and fades out only for open
        // drawers.
        actionLayout?.let { view ->
            val translationY = when {
                isSearchFragmentVisible || isRightDrawerOpen || isLeftDrawerOpen -> view.measuredHeight.toFloat()
                isDrawerEnabled() && context != null -> -DimensionUtils.statusBarHeight(context).toFloat()
                else -> 0.0f
            }

            view.animate()?.cancel()
            view.animate()
                .alpha(if (isRightDrawerOpen || isLeftDrawerOpen) 0.0f else 1.0f)
                .translationY(translationY)
                ?.start()
        }

        return builder.build()
    }

    /**
     * Opening a snippet card clears the planner's own selection so only the card's snippet stays
     * highlighted.
     */
    override fun onSnippetOpened(fragment: SnippetCardFragment, snippet: OoiSnippet) {
        super.onSnippetOpened(fragment, snippet)

        viewModel.clearSelection()
    }

    override fun onCloseList(fragment: TourPlannerSegmentsFragment) {
        panelTabs()?.select(PANEL_TAB_MAP_ITEM, true)
    }

    /**
     * Pops the most recent child back stack entry when a child asks to close; an inactive fragment
     * ignores the request.
     */
    override fun onCloseRequested(fragment: BaseFragment) {
        if (!FragmentUtils.isActive(this)) return

        childFragmentManager.popBackStack()
    }

    override fun onWaypointDeleted(fragment: WaypointBottomSheet, segmentId: String) {
        viewModel.deleteWaypoint(segmentId)
    }

    /**
     * Every tool tap first clears the map selection and dismisses any snippet card, then
     * dispatches on the tag, which is the ToolButton name given to addTool. Unknown tags map to
     * null and do nothing.
     */
    override fun onToolClicked(tag: String) {
        if (!FragmentUtils.isActive(this)) return

        getMapViewModel().clearSelection()

        dismissSnippet()

        when (ToolButton.findByName(tag)) {
            ToolButton.SELECT_CATEGORY -> {
                // The picker is preselected with the tour's current category id. Its category tree
                // comes from the view model and is handed over whenever that LiveData emits, for
                // as long as the view lives.
                val categoriesFragment = CategoryPickerFragment.builder()
                    .title(resources.getString(NavigationR.string.categories))
                    .selectedIds(CollectionUtils.wrapInSet(tour?.category?.id))
                    .options(true, true)
                    .build()

                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, categoriesFragment)
                    .addToBackStack(null)
                    .commit()

                viewModel.categoryTree().observeNonNull(safeViewLifecycleOwner) { categoryTree ->
                    categoriesFragment.setCategoryTree(categoryTree)
                }
            }

            ToolButton.UNDO -> viewModel.undo()
            ToolButton.REDO -> viewModel.redo()

            ToolButton.TOGGLE_ROUTING_ENGINE -> {
                // The state is toggled first and read back afterwards, so the icon always shows
                // the new snapping state.
                viewModel.toggleSnapping()

                val icon = toolsCard?.findTool(tag) as? ImageView
                if (icon != null) {
                    val isSnapEnabled = viewModel.isSnappingEnabled()

                    icon.setImageResource(
                        if (isSnapEnabled) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white,
                    )

                    // Check whether we can show the user a hint
                    if (!isSnapEnabled && settings?.isPending("tour_planner_beeline_enable_dialog") == true) {
                        // The hint is marked as shown only when the checkbox is ticked, in
                        // onDialogButtonClicked under the "tour_planner_beeline_enabled" tag.
                        SimpleDialogFragment.builder()
                            .title(resources.getString(NavigationR.string.alert_routeplanner_snap_head))
                            .message(resources.getString(NavigationR.string.alert_routeplanner_snap_text))
                            .positiveButton(resources.getString(NavigationR.string.ok))
                            .cancelable(true)
                            .cancelableOnTouchOutside(true)
                            .showCheckbox(true)
                            .checkboxText(resources.getString(NavigationR.string.notShowAnymore))
                            .build()
                            .also {
                                showDialog(it, "tour_planner_beeline_enabled")
                            }
                    }
                }
            }

            null -> {}
        }
    }

    /**
     * Submitting a query takes the same path as a query change.
     */
    fun submitSearchQuery(fragment: SearchFragment?, query: String) {
        onQueryChanged(fragment, query)
    }

    /**
     * Builds the action row for a selected snippet from the view model's available actions,
     * putting a divider before every button except the first. Returns null when there are no
     * actions. Each button calls a companion handler with this fragment passed explicitly.
     */
    override fun createSnippetActionView(fragment: MapFragment, snippet: OoiSnippet): View? {
        val actions = viewModel.availableActions(snippet)
        if (actions.isEmpty()) return null

        val context = requireContext()

        return ViewUtils.createActionLayout(context).apply {
            for (action in actions) {
                if (childCount > 0) {
                    addView(ViewUtils.createActionDivider(context))
                }

                addView(
                    when (action) {
                        TourPlannerViewModel.SegmentAction.AS_START_SEGMENT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.tourplanner_start).apply {
                                setOnClickListener { view ->
                                    onStartSegmentClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }

                        TourPlannerViewModel.SegmentAction.AS_NEXT_SEGMENT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.tourplanner_next).apply {
                                setOnClickListener { view ->
                                    onNextSegmentClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }

                        TourPlannerViewModel.SegmentAction.DELETE_SEGMENT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.delete).apply {
                                setOnClickListener { view ->
                                    onDeleteSegmentClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }

                        TourPlannerViewModel.SegmentAction.SPLIT_SEGMENT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.tourplanner_insert).apply {
                                setOnClickListener { view ->
                                    onSplitSegmentClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }

                        TourPlannerViewModel.SegmentAction.INSERT_SEGMENT_POINT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.tourplanner_insert).apply {
                                setOnClickListener { view ->
                                    onInsertPointClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }

                        TourPlannerViewModel.SegmentAction.DELETE_SEGMENT_POINT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.delete).apply {
                                setOnClickListener { view ->
                                    onDeletePointClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }

                        TourPlannerViewModel.SegmentAction.CREATE_WAYPOINT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.waypoint_create).apply {
                                setOnClickListener { view ->
                                    onCreateWaypointClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }

                        TourPlannerViewModel.SegmentAction.EDIT_WAYPOINT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.edit).apply {
                                setOnClickListener { view ->
                                    onEditWaypointClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }

                        TourPlannerViewModel.SegmentAction.DELETE_WAYPOINT -> {
                            ViewUtils.createActionButton(context, NavigationR.string.delete).apply {
                                setOnClickListener { view ->
                                    onDeleteWaypointClicked(this@TourPlannerFragment, snippet, view)
                                }
                            }
                        }
                    },
                )
            }
        }
    }

    /**
     * Closing the card also clears the planner's selection, mirroring onSnippetOpened.
     */
    override fun onSnippetClosed(fragment: SnippetCardFragment, snippet: OoiSnippet, closedByTap: Boolean) {
        super.onSnippetClosed(fragment, snippet, closedByTap)

        viewModel.clearSelection()
    }

    /**
     * Saves only when logged in and a tour is loaded. A logged-out user gets the login barrier
     * dialog, whose positive button opens login in onDialogButtonClicked.
     */
    fun saveTour() {
        UiUtils.checkLogin(this) { isLoggedIn ->
            if (isLoggedIn) {
                if (tour != null) {
                    viewModel.save()
                }
            } else {
                SimpleDialogFragment
                    .builder()
                    .title(resources.getString(NavigationR.string.alert_routeplanner_login_before_save_head))
                    .message(resources.getString(NavigationR.string.alert_routeplanner_login_before_save_text))
                    .positiveButton(getString(NavigationR.string.ok))
                    .negativeButton(getString(NavigationR.string.cancel))
                    .build()
                    .also {
                        showDialog(it, "tour_planner_login_barrier")
                    }
            }
        }
    }

    /**
     * Returns true when a dialog was shown, which callers treat as back being handled; with no
     * unsaved changes it shows nothing and returns false. Answers arrive under "exit_dialog": yes
     * saves, no goes home or closes, cancel only dismisses.
     */
    fun showExitDialogIfNeeded(): Boolean {
        return if (viewModel.hasChanges()) {
            val alertDialog = SimpleDialogFragment
                .builder()
                .message(resources.getString(NavigationR.string.alert_closing_routeplanner_text))
                .positiveButton(getString(NavigationR.string.yes))
                .negativeButton(getString(NavigationR.string.no))
                .neutralButton(getString(NavigationR.string.cancel))
                .build()
            showDialog(alertDialog, "exit_dialog")

            true
        } else {
            false
        }
    }

    /**
     * The picker is popped before the location is added, so the map is visible again when the
     * point appears.
     */
    override fun onLocationPicked(fragment: SuggestPickerFragment, suggestion: LocationSuggestion) {
        if (!FragmentUtils.isActive(this)) return

        childFragmentManager.popBackStack()
        runWithLoginCheck { viewModel.addLocation(suggestion) }
    }

    /**
     * Asks for confirmation before tracking or navigation starts with the planned tour, or asks to log in first.
     */
    fun startTracking() {
        UiUtils.checkLogin(this) { isLoggedIn ->
            if (isLoggedIn) {
                if (tour != null) {
                    // The two dialogs differ only in text; both share one tag, so
                    // onDialogButtonClicked calls finishForTracking with false for yes and true
                    // for no in either case.
                    if (NavigationSupport.isEnabled(requireContext())) {
                        SimpleDialogFragment
                            .builder()
                            .title(resources.getString(NavigationR.string.alert_routeplanner_startnav_head))
                            .message(resources.getString(NavigationR.string.alert_routeplanner_startnav_text))
                            .positiveButton(getString(NavigationR.string.button_yes))
                            .negativeButton(getString(NavigationR.string.button_no))
                            .neutralButton(getString(NavigationR.string.cancel))
                            .build()
                            .also {
                                showDialog(it, "tour_planner_start_tracking")
                            }
                    } else {
                        SimpleDialogFragment
                            .builder()
                            .title(resources.getString(NavigationR.string.alert_routeplanner_usetemplate_head))
                            .message(resources.getString(NavigationR.string.alert_routeplanner_usetemplate_text))
                            .positiveButton(getString(NavigationR.string.button_yes))
                            .negativeButton(getString(NavigationR.string.button_no))
                            .neutralButton(getString(NavigationR.string.cancel))
                            .build()
                            .also {
                                showDialog(it, "tour_planner_start_tracking")
                            }
                    }
                }
            } else {
                // Logged-out users get wording matching navigation or template mode, but both
                // dialogs share the login barrier tag.
                if (NavigationSupport.isEnabled(requireContext())) {
                    SimpleDialogFragment
                        .builder()
                        .title(resources.getString(NavigationR.string.alert_routeplanner_login_before_navigate_head))
                        .message(resources.getString(NavigationR.string.alert_routeplanner_login_before_navigate_text))
                        .positiveButton(getString(NavigationR.string.ok))
                        .negativeButton(getString(NavigationR.string.cancel))
                        .build()
                        .also {
                            showDialog(it, "tour_planner_login_barrier")
                        }
                } else {
                    SimpleDialogFragment
                        .builder()
                        .title(resources.getString(NavigationR.string.alert_routeplanner_login_before_starttemplate_head))
                        .message(resources.getString(NavigationR.string.alert_routeplanner_login_before_starttemplate_text))
                        .positiveButton(getString(NavigationR.string.ok))
                        .negativeButton(getString(NavigationR.string.cancel))
                        .build()
                        .also {
                            showDialog(it, "tour_planner_login_barrier")
                        }
                }
            }
        }
    }

    /**
     * As with locations, the picker is popped before the coordinate is added behind the login
     * gate.
     */
    override fun onCoordinatePicked(fragment: SuggestPickerFragment, suggestion: CoordinateSuggestion) {
        if (!FragmentUtils.isActive(this)) return

        childFragmentManager.popBackStack()
        runWithLoginCheck { viewModel.addCoordinate(suggestion) }
    }

    /**
     * MENU opens the module drawer in drawer mode. Otherwise, with an empty child back stack, it
     * closes the module unless the exit dialog was shown; with entries, or after the dialog was
     * shown, it pops everything, which is harmless on an empty stack.
     */
    override fun onSearchAction(fragment: SearchFragment, action: SearchFragment.Action) {
        if (!FragmentUtils.isActive(this)) return

        when (action) {
            SearchFragment.Action.MENU -> {
                if (isDrawerEnabled()) {
                    moduleController()?.open()
                } else if (childFragmentManager.backStackEntryCount == 0 && !showExitDialogIfNeeded()) {
                    closeModule()
                } else {
                    // Navigate back to the suggests
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

            // Results are reset only when the suggest list is opened from a clean state; showing
            // it on the back stack lets back hide it again.
            SearchFragment.Action.OPEN -> {
                suggestFragment?.also { suggestFragment ->
                    if (childFragmentManager.backStackEntryCount == 0) {
                        suggestFragment.resetResults()
                    }

                    childFragmentManager
                        .beginTransaction()
                        .show(suggestFragment)
                        .addToBackStack("suggest_fragment")
                        .commit()
                }
            }

            SearchFragment.Action.CLOSE -> {
                closeChildFragment(suggestFragment, "suggest_fragment")
            }

            else -> {}
        }
    }

    /**
     * A drag can start only while the view model is not BUSY.
     */
    override fun onSnippetDragStarted(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean {
        if (viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
            return false
        }

        Haptics.click(context)

        return true
    }

    /**
     * The coordinate is only shown on the map; it is not added to the tour.
     */
    override fun onCoordinateSuggestionClicked(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        searchFragment?.collapse()
        panelTabs()!!.select(PANEL_TAB_MAP_ITEM, true)

        viewModel.showCoordinate(suggestion)
    }

    override fun onOoiPicked(fragment: SuggestPickerFragment, suggestion: OoiSuggestion) {
        if (!FragmentUtils.isActive(this)) return

        childFragmentManager.popBackStack()
        runWithLoginCheck { viewModel.addOoi(suggestion) }
    }

    /**
     * Back press, the exit dialog answer, the search MENU action, exit actions and the search back
     * button all depend on this result.
     */
    override fun isDrawerEnabled(): Boolean {
        // Do not show the drawers while the suggest fragment is visible, but only on phones
        val isSearchVisible = suggestFragment?.isHidden == false ||
            FragmentUtils.isActive(this) && childFragmentManager.findFragmentByTag("suggest_picker_fragment") != null

        return super.isDrawerEnabled() && (isTablet() || !isSearchVisible)
    }

    /**
     * A dragged segment point is relocated within its segment using the snippet's own tolerance;
     * any other snippet is moved to the drop position by its id.
     */
    override fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        val data = (snippet as? OtherSnippet)?.data
        when (data?.type) {
            OtherSnippetData.Type.SEGMENT_POINT -> {
                val pointData = data as? SegmentPointSnippetData
                val segmentId = pointData?.segmentId
                if (pointData != null && segmentId != null) {
                    withMapInteraction { replaceSegmentPoint(this, segmentId, from, to, pointData, it) }
                }
            }

            else -> {
                viewModel.moveSnippet(snippet.id, to.toApiLocation())
            }
        }

        Haptics.click(context)
    }

    /**
     * The object is only shown on the map; it is not added to the tour.
     */
    override fun onOoiSuggestionClicked(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        searchFragment?.collapse()
        panelTabs()!!.select(PANEL_TAB_MAP_ITEM, true)

        viewModel.showOoi(suggestion)
    }

    /**
     * Runs the edit directly unless the tour already has two or more segments and the
     * branded-community flag is set. Then the edit runs only after a positive login check, and a
     * logged-out user's edit is dropped without a message. Example: with one segment a point is
     * added freely; with two it needs login.
     */
    fun runWithLoginCheck(callback: () -> Unit) {
        if ((tour?.path?.segments?.size ?: 0) >= 2 &&
            resources.getBoolean(NavigationR.bool.community__branded_community)
        ) {
            UiUtils.checkLogin(this) { isLoggedIn ->
                if (isLoggedIn) {
                    callback()
                }
            }
        } else {
            callback()
        }
    }

    /**
     * Wires fragment results, view-model observers and tour loading. Every observer is bound to
     * the view lifecycle, so it is removed together with the view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A location picked elsewhere for a segment is added as a point when valid; invalid or
        // missing locations are ignored.
        parentFragmentManager.setFragmentResultListener("selected_location_for_segment", safeViewLifecycleOwner) { _, bundle ->
            val location = BundleUtils.getApiLocation(bundle, "location")

            if (location == null || !location.isValid) {
                return@setFragmentResultListener
            }

            runWithLoginCheck { viewModel.addPoint(location) }
        }

        // A location picked for the map is only shown there, not added.
        parentFragmentManager.setFragmentResultListener("selected_location_for_map", safeViewLifecycleOwner) { _, bundle ->
            val apiLocation = BundleUtils.getApiLocation(bundle, "location")

            if (apiLocation != null && apiLocation.isValid) {
                viewModel.showPoint(apiLocation)
            }
        }

        // Update the tool buttons according to the load state
        viewModel.loadState().observe(safeViewLifecycleOwner) { loadState ->
            when (loadState) {
                // IDLE enables the buttons by the same savability rule as onChanged, and the tools
                // card accepts taps again only if fully opaque.
                TourPlannerMapViewModel.LoadState.IDLE -> {
                    searchFragment?.setBusy(false)

                    saveButton?.isEnabled = if (!viewModel.hasChanges()) {
                        viewModel.isSavable()
                    } else {
                        true
                    }

                    startTrackingButton?.isEnabled = if (!viewModel.hasChanges()) {
                        viewModel.isSavable()
                    } else {
                        true
                    }

                    toolsCard?.let {
                        it.isClickable = it.alpha.compareTo(1f) == 0
                    }
                }

                TourPlannerMapViewModel.LoadState.BUSY -> {
                    searchFragment?.setBusy(true)

                    saveButton?.isEnabled = false
                    startTrackingButton?.isEnabled = false

                    toolsCard?.isClickable = false
                }

                // ERROR and a null value enable both buttons without checking savability, but keep
                // the tools locked.
                TourPlannerMapViewModel.LoadState.ERROR, null -> {
                    searchFragment?.setBusy(false)

                    saveButton?.isEnabled = true
                    startTrackingButton?.isEnabled = true

                    toolsCard?.isClickable = false
                }

                else -> {}
            }
        }

        // Category changes align snapping with routing: beeline categories switch snapping off and
        // all others switch it on, each through a simulated tool tap, so the icon and the hint
        // dialog update too and the selection is cleared. Afterwards the category icon is loaded
        // into the tool.
        viewModel.category().observe(safeViewLifecycleOwner) { category ->
            val categoryTree = category as? CategoryTree
            if (categoryTree != null) {
                if (beelineCategories.contains(categoryTree.routing?.categoryName)) {
                    if (viewModel.isSnappingEnabled()) {
                        // Automatically deactivate Snap to road if the category does not support routing
                        onToolClicked(ToolButton.TOGGLE_ROUTING_ENGINE.name)
                    }
                } else {
                    if (!viewModel.isSnappingEnabled()) {
                        // Automatically activate Snap to road if the category supports routing
                        onToolClicked(ToolButton.TOGGLE_ROUTING_ENGINE.name)
                    }
                }
            }

            // Without an icon id or a tool image view the default pin icon stays.
            val iconId = category?.icon?.id ?: return@observe
            val imageView = toolsCard?.findTool(ToolButton.SELECT_CATEGORY.name) as? ImageView ?: return@observe

            OAGlide.with(this).load(OAImage.builder(iconId).build()).into(
                object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?,
                    ) {
                        imageView.setImageDrawable(resource)
                    }
                },
            )
        }

        // Loading uses the ids from the arguments; this fragment observes the result as
        // Observer<Tour>, so each emission reaches onChanged.
        val tourOoiId = arguments?.getString(ARG_OOI_ID)
        val templateTourId = arguments?.getString(ARG_TEMPLATE_TOUR_ID)
        val templateTourShareToken = arguments?.getString(ARG_TEMPLATE_TOUR_SHARE_TOKEN)
        viewModel.loadTour(tourOoiId, templateTourId, templateTourShareToken)
            .observe(safeViewLifecycleOwner, this)

        // Update the map interaction handler when the command is changed
        viewModel.mapCommands().observe(safeViewLifecycleOwner) { command ->
            withMapInteraction { interaction ->
                if (!isTablet()) {
                    // On phones a missing list fragment or a visible one receives the selection
                    // instead, and the camera does not move.
                    val segmentsFragment = wayPointsFragment
                    if (segmentsFragment == null || segmentsFragment.userVisibleHint) {
                        wayPointsFragment?.showSelection(true)
                        return@withMapInteraction
                    }
                }

                when {
                    // Bounds win over a centre; a command with neither leaves the camera alone.
                    command?.bounds() != null -> interaction.fitBounds(command.bounds())
                    command?.center() != null -> interaction.moveToCenter(command.center())
                }
            }
        }

        // Handle exit events
        viewModel.exitActions().observe(safeViewLifecycleOwner) { event ->
            when (event) {
                // The module is closed first only when drawers are disabled; then the tour editor
                // opens with the last tour.
                TourPlannerViewModel.ExitAction.EDIT_TOUR -> {
                    val tour = tour ?: return@observe

                    if (!isDrawerEnabled()) {
                        closeModule()
                    }

                    navigator().open(
                        TourEditFragment.newInstance(tour, TourEditFragment.Origin.TOUR_PLANNER),
                        null,
                    )
                }

                TourPlannerViewModel.ExitAction.NAVIGATION,
                TourPlannerViewModel.ExitAction.NAVIGATION_DISCARD,
                TourPlannerViewModel.ExitAction.USE_AS_TEMPLATE,
                TourPlannerViewModel.ExitAction.USE_AS_TEMPLATE_DISCARD, -> {
                    val tour = tour ?: return@observe

                    if (!isDrawerEnabled()) {
                        closeModule()
                    }

                    val context = requireContext()
                    // Navigation mode is used only when navigation is supported and the event is a
                    // NAVIGATION variant; every other case uses template mode.
                    val templateType =
                        if (NavigationSupport.isEnabled(context) &&
                            (
                                event == TourPlannerViewModel.ExitAction.NAVIGATION ||
                                    event == TourPlannerViewModel.ExitAction.NAVIGATION_DISCARD
                                )
                        ) {
                            TemplateMode.NAVIGATION
                        } else {
                            TemplateMode.TEMPLATE
                        }

                    // Only the _DISCARD variants ask the recorder to discard a background track.
                    val discardBackgroundTrack = event == TourPlannerViewModel.ExitAction.NAVIGATION_DISCARD ||
                        event == TourPlannerViewModel.ExitAction.USE_AS_TEMPLATE_DISCARD

                    val trackRecorderFragment =
                        TrackRecorderFragment.newInstance(
                            requireContext(),
                            null,
                            templateType,
                            tour.id,
                            discardBackgroundTrack = discardBackgroundTrack,
                            requestLocationPermissions = true,
                        )

                    // The recorder's arguments are first offered as an intent to a live
                    // "track_recorder" screen; a new recorder opens only when none took it.
                    val intent =
                        Intent().apply {
                            trackRecorderFragment.arguments?.let { putExtras(it) }
                        }

                    val isCaughtByLiveFragment =
                        navigator().deliverIntent(
                            "track_recorder",
                            intent,
                        )

                    if (!isCaughtByLiveFragment) {
                        navigator().open(trackRecorderFragment, null)
                    }
                }

                TourPlannerViewModel.ExitAction.CLOSE -> {
                    // Leave the view
                    closeModule()
                }

                else -> {}
            }
        }

        // Handle errors and import events
        viewModel.messages().observe(safeViewLifecycleOwner) { event ->
            when (event) {
                TourPlannerViewModel.PlannerMessage.ROUTING_ERROR -> {
                    Toast.makeText(context, NavigationR.string.no_routing_server_connect, Toast.LENGTH_LONG).show()
                }

                TourPlannerViewModel.PlannerMessage.ROUTING_ERROR_NO_NETWORK -> {
                    Toast.makeText(
                        context,
                        NavigationR.string.alert_routeplanner_noconnection_text,
                        Toast.LENGTH_LONG,
                    ).show()
                }

                // GPX import shows a tagged progress dialog; the finish event and every error
                // event dismiss it by that tag before reporting.
                TourPlannerViewModel.PlannerMessage.GPX_IMPORT_STARTED -> {
                    val progressDialog =
                        SimpleDialogFragment.builder()
                            .progress(true)
                            .message(getString(NavigationR.string.alert_gpx_is_being_imported))
                            .build()
                    showDialog(progressDialog, "gpx_import_progress_dialog")
                }

                TourPlannerViewModel.PlannerMessage.GPX_IMPORT_FINISHED -> {
                    dismissDialog("gpx_import_progress_dialog")
                }

                TourPlannerViewModel.PlannerMessage.GPX_IMPORT_ERROR_NOT_LOGGED_IN -> {
                    dismissDialog("gpx_import_progress_dialog")
                    ScreenOpener.openLogin(this@TourPlannerFragment)
                    Toast.makeText(requireContext(), NavigationR.string.community_not_logged_in, Toast.LENGTH_LONG)
                        .show()
                }

                TourPlannerViewModel.PlannerMessage.GPX_IMPORT_ERROR_INVALID_FILE -> {
                    dismissDialog("gpx_import_progress_dialog")
                    Toast.makeText(requireContext(), NavigationR.string.error_file_not_loaded, Toast.LENGTH_LONG)
                        .show()
                }

                TourPlannerViewModel.PlannerMessage.GPX_IMPORT_ERROR_NO_NETWORK -> {
                    dismissDialog("gpx_import_progress_dialog")
                    Toast.makeText(requireContext(), NavigationR.string.no_internet_connect, Toast.LENGTH_LONG).show()
                }

                TourPlannerViewModel.PlannerMessage.GPX_IMPORT_ERROR_UNKNOWN -> {
                    dismissDialog("gpx_import_progress_dialog")
                    Toast.makeText(requireContext(), NavigationR.string.alert_gpx_import_failed, Toast.LENGTH_LONG)
                        .show()
                }

                else -> {}
            }
        }
    }

    /**
     * Flattens forwarded intent data into the arguments, creates the view model and may switch the
     * alerts overlay on. The view model must be set here because onCreateView reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            // The nested bundle is merged into the arguments so later reads see its keys directly;
            // its values overwrite same-named ones.
            val intentData = getBundle("intent_data")
            if (intentData != null) {
                arguments?.putAll(intentData)
                arguments?.remove("intent_data")
            }
        }

        // Defaults to true when the key or the arguments are missing.
        useSharedViewModelOwner = arguments?.getBoolean(ARG_USE_SHARED_VM_OWNER, true) ?: true

        val modelOwner: ViewModelStoreOwner = if (useSharedViewModelOwner) requireActivity() else this
        viewModel = ViewModelProvider(modelOwner).get(TourPlannerViewModel::class.java)

        formatter = Formatter.create(requireContext())

        // After a configuration change the saved flag is restored as is; on a fresh start or a
        // normal restore the layer preference is checked again.
        val configChanged = (savedInstanceState?.getBoolean(TAG_CHANGED_CONFIGURATION, false) ?: false)
        if (savedInstanceState != null && configChanged) {
            autoEnabledAlertsLayer = savedInstanceState.getBoolean(AUTO_ENABLED_ALERTS_LAYER, false)
        } else {
            // Switch the alerts layer on while planning if it is switched off
            val alertsLayerEnabled =
                MapLayerPreferences.getInstance(requireActivity().application).isAlertsLayerEnabled()
            if (!alertsLayerEnabled) {
                autoEnabledAlertsLayer = true
                // launchWhenCreated defers the map access until the lifecycle is at least CREATED.
                lifecycleScope.launchWhenCreated {
                    withMapInteraction { interaction ->
                        interaction.setOverlayEnabled(BaseMapOverlay.Name.ALERTS, true)
                    }
                }
            }
        }

        // The search back button is shown whenever drawers are off; it is re-evaluated after each
        // child back stack change, since isDrawerEnabled depends on the suggest fragments.
        childFragmentManager.addOnBackStackChangedListener {
            searchFragment?.setBackButtonVisible(!isDrawerEnabled())
        }
    }

    /**
     * Builds the module layout, tools, child fragments, bottom sheet and tab handling, and shows
     * the first-launch and flight-creation dialogs.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val layout = ModuleLayoutBinding.inflate(R.layout.fragment_tour_planner_module, inflater, container)

        toolbar = layout.find(R.id.app_bar_end).findViewById(R.id.toolbar)

        elevationProfileView = layout.find(R.id.elevation_profile_view) as OoiElevationProfileView?
        elevationProfileView?.setSimplificationEnabled(false)
        elevationProfileView?.setCallback(ElevationProfileCallback(this))

        // The FAB starts transparent; createMapState fades it in.
        mapListSwitchButton = layout.find(R.id.fab_map_list_switch) as FloatingActionButton?
        mapListSwitchButton?.alpha = 0.0f

        toolsCard = layout.find(R.id.tools_card_view) as ToolsCardView?

        // Add select icon with init default pin icon, will be set async (bottom)
        toolsCard?.addTool(R.drawable.ic_tour_planner_default_category, ToolButton.SELECT_CATEGORY.name, true)

        // Undo
        toolsCard?.addTool(R.drawable.ic_undo_white_24dp, ToolButton.UNDO.name)

        // Redo
        toolsCard?.addTool(R.drawable.ic_redo_white_24dp, ToolButton.REDO.name)

        // Should snap to road or straight connection be used for linking points and segments
        toolsCard?.addTool(
            if (viewModel.isSnappingEnabled()) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white,
            ToolButton.TOGGLE_ROUTING_ENGINE.name,
        )

        toolsCard?.actionListener = this
        toolsCard?.isClickable = true

        actionLayout = layout.find(R.id.action_layout)

        actionHelpContainer = layout.find(R.id.action_layout_help_container)
        actionHelpContainer?.isSelected = true

        helpText = layout.find(R.id.action_layout_help_text) as TextView?

        actionButtonContainer = layout.find(R.id.action_layout_button_container)

        saveButton = layout.find(R.id.button_save) as StandardButton?
        saveButton?.setOnClickListener { saveTour() }

        // Hidden unless the track recorder is enabled in resources; with navigation support it
        // gets the navigation wording.
        startTrackingButton = layout.find(R.id.button_start_tracking) as StandardButton?
        startTrackingButton?.visibility =
            if (resources.getBoolean(NavigationR.bool.track_recorder__enabled)) View.VISIBLE else View.GONE
        startTrackingButton?.setOnClickListener { startTracking() }

        if (NavigationSupport.isEnabled(requireContext())) {
            startTrackingButton?.setText(NavigationR.string.routeplanner_startnav)
        }

        // The search fragment's presence decides whether the children are created or restored.
        searchFragment = childFragmentManager.findFragmentByTag("search_fragment") as? SearchFragment

        if (searchFragment == null) {
            // Only add the new fragments on first appearance
            wayPointsFragment = TourPlannerSegmentsFragment.newInstance(
                arguments?.getString(ARG_OOI_ID),
                useSharedViewModelOwner,
            )

            // Unlike the empty-segment picker, regions stay allowed here.
            val types = Suggestion.Type.values().toMutableSet()
            types.remove(Suggestion.Type.TOUR)
            types.remove(Suggestion.Type.SEARCH)

            suggestFragment = SuggestFragment.newInstance(
                SuggestQuery.builder().types(types).build(),
                false,
                true,
                false,
            )

            // Create Search with Module Search Field
            searchFragment = SearchFragment.newInstance(
                getString(NavigationR.string.search_placeholder),
                null,
                !hidesSearchFilter(),
                true,
                false,
            )

            val wpFragment = wayPointsFragment
            val suggestFragment = suggestFragment
            val searchFragment = searchFragment
            // Nothing is added when FragmentUtils.isActive fails; the fields still hold the new
            // instances.
            if (wpFragment != null && searchFragment != null && suggestFragment != null &&
                FragmentUtils.isActive(this)
            ) {
                // commitAllowingStateLoss lets the commit go through even after state was saved,
                // in which case the transaction is not part of that saved state.
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container_way_point_list, wpFragment, "way_points_fragment")
                    .add(R.id.fragment_container_app_bar_start, searchFragment, "search_fragment")
                    .add(R.id.fragment_container_suggest, suggestFragment, "suggest_fragment")
                    .hide(suggestFragment)
                    .commitAllowingStateLoss()
            }
        } else {
            // Reuse them when the app has been restored
            suggestFragment = childFragmentManager.findFragmentByTag("suggest_fragment") as SuggestFragment
            wayPointsFragment =
                childFragmentManager.findFragmentByTag("way_points_fragment") as TourPlannerSegmentsFragment
        }

        // Watches the "suggest_fragment" entry; every change updates the module, and an empty
        // stack collapses the search bar and clears its query.
        childFragmentManager.addOnBackStackChangedListener(
            object : BackStackListener(this) {
                override fun onEntriesChanged(
                    currentEntryName: String?,
                    previousEntryName: String?,
                    entryCount: Int,
                    previousEntryCount: Int,
                ) {
                    moduleController()?.update()

                    if (entryCount == 0) {
                        searchFragment?.collapse()
                        searchFragment?.clearQuery()
                    }
                }
            }.watch("suggest_fragment"),
        )

        // A hidden sheet selects the map tab, keeping tab and sheet in step when the user swipes
        // the list away.
        bottomSheet = BottomSheetBehavior
            .from(layout.find(R.id.fragment_container_way_point_list) as FrameLayout)
            .apply {
                isHideable = true

                addBottomSheetCallback(
                    object : BottomSheetBehavior.BottomSheetCallback() {
                        override fun onStateChanged(bottomSheet: View, newState: Int) {
                            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                                panelTabs()?.select(PANEL_TAB_MAP_ITEM, true)
                            }
                        }

                        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                    },
                )
            }

        // Tablets keep the list always expanded and undraggable, with the peek height set to the
        // full screen height.
        if (isTablet()) {
            bottomSheet?.apply {
                isDraggable = false
                state = BottomSheetBehavior.STATE_EXPANDED
                peekHeight = context?.resources?.displayMetrics?.heightPixels ?: 0
            }
        } else {
            bottomSheet?.isDraggable = true
        }

        // On phones the list tab marks the list fragment as user-visible, expands the sheet and
        // turns the help text into a help link with an info icon; the map tab reverses this.
        // mapCommands reads the same user-visible flag.
        addPanelTabListener { tag, _ ->
            // Flip the view according to the selected tab
            if (isTablet()) return@addPanelTabListener

            if (tag == PANEL_TAB_LIST_ITEM) {
                val segmentsFragment = wayPointsFragment
                if (segmentsFragment != null && !segmentsFragment.userVisibleHint) {
                    wayPointsFragment?.userVisibleHint = true
                }

                bottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED

                helpText?.apply {
                    setText(NavigationR.string.tourplanner_help_label_list)

                    val icon = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_info_white_24dp,
                    )

                    setCompoundDrawablesWithIntrinsicBounds(
                        /* left = */ null,
                        /* top = */ null,
                        /* right = */ icon,
                        /* bottom = */ null,
                    )

                    setOnClickListener {
                        ScreenOpener.openHelp(
                            this@TourPlannerFragment,
                            HelpFragment.Request(ScreenOpener.HelpTopic.ROUTE_PLANNER),
                        )
                    }
                }
            } else {
                if (wayPointsFragment?.userVisibleHint == true) {
                    wayPointsFragment?.userVisibleHint = false
                }

                bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN

                // Comparing the text avoids resetting the help text and its listener on every map
                // tab selection.
                if (helpText?.text != getString(NavigationR.string.tourplanner_help_label_map)) {
                    helpText?.apply {
                        setText(NavigationR.string.tourplanner_help_label_map)
                        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                        setOnClickListener(null)
                    }
                }
            }
        }

        // Load settings to check if the first launch dialog needs to be shown
        settings = KnowledgePageStore(requireActivity().applicationContext)

        // Only on the first creation, so restoring the view does not repeat the dialog.
        if (savedInstanceState == null) {
            if (settings?.isPending("tour_planner_first_launch_dialog") == true) {
                SimpleDialogFragment
                    .builder()
                    .title(resources.getString(NavigationR.string.alert_routeplanner_firstlaunch_head))
                    .message(resources.getString(NavigationR.string.alert_routeplanner_firstlaunch_text))
                    .positiveButton(resources.getString(NavigationR.string.ok))
                    .cancelable(true)
                    .cancelableOnTouchOutside(true)
                    .showCheckbox(true)
                    .checkboxText(resources.getString(NavigationR.string.notShowAnymore))
                    .build()
                    .also {
                        showDialog(it, "tour_planner_first_launch")
                    }
            }
        }

        // Update once the layout has been laid out
        layout.root().viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes the update run only once.
                    layout
                        .root()
                        .viewTreeObserver
                        .removeOnGlobalLayoutListener(this)

                    moduleController()?.update()
                }
            },
        )

        // Check if we should display the exit confirmation
        if (arguments?.getBoolean(ARG_SHOW_EXIT_DIALOG, false) == true && showExitDialogIfNeeded()) {
            // Remove it after the dialog has been shown
            arguments?.remove(ARG_SHOW_EXIT_DIALOG)
        }

        // Flight creation shows a non-cancelable progress dialog without a tag; onChanged then
        // saves the tour instead of updating the screen.
        if (arguments?.getBoolean("for_3d_flight_creation") == true) {
            SimpleDialogFragment
                .builder()
                .progress(true)
                .cancelable(false)
                .cancelableOnTouchOutside(false)
                .build()
                .also {
                    showDialog(it, null)
                }
        }

        setListContainer(layout.find(R.id.fragment_container_list))

        return layout.root()
    }

    /**
     * Returns true for handled items. A missing list fragment still counts as handled for GPX
     * import, and reset also removes the elevation marker.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.button_import_gpx_track -> {
                (wayPointsFragment ?: return true).importGpxTrack()
            }

            R.id.tour_planner_reset -> {
                viewModel.reset()

                withMapInteraction { clearElevationMarker(it) }
            }

            R.id.tour_planner_reverse -> {
                viewModel.reverse()
            }

            else -> {
                return false
            }
        }

        return true
    }

    /**
     * Stores whether the overlay was turned on here and whether this save belongs to a
     * configuration change. On any other save, if the layer was switched on here and is still on,
     * it is switched off again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(AUTO_ENABLED_ALERTS_LAYER, autoEnabledAlertsLayer)

        val configChanged = activity?.isChangingConfigurations ?: false
        outState.putBoolean(TAG_CHANGED_CONFIGURATION, configChanged)

        // Switch the automatically enabled alerts layer off again unless only the configuration changes
        val layerPreferences = MapLayerPreferences.getInstance(requireActivity().application)
        if (autoEnabledAlertsLayer && layerPreferences.isAlertsLayerEnabled()) {
            if (activity?.isChangingConfigurations == false) {
                withMapInteraction { interaction ->
                    interaction.setOverlayEnabled(BaseMapOverlay.Name.ALERTS, false)
                }
            }
        }

        super.onSaveInstanceState(outState)
    }

    override fun onLocationSuggestionClicked(fragment: SuggestFragment, suggestion: LocationSuggestion) {
        searchFragment?.collapse()
        panelTabs()!!.select(PANEL_TAB_MAP_ITEM, true)

        viewModel.showLocation(suggestion)
    }

    /**
     * Shows the card without further options, then highlights the snippet on the map.
     */
    override fun onSnippetClick(fragment: MapFragment, snippet: OoiSnippet) {
        showSnippetCard(fragment, snippet, false)

        withMapInteraction { showSnippetOnMap(snippet, it) }
    }

    /**
     * Offers two options for a beeline segment and three otherwise. The item index is shared with
     * onDialogButtonClicked: 0 inserts, 1 reroutes or connects directly, 2 reverses. The segment
     * id and the tapped point as JSON travel as dialog extras.
     */
    override fun onSegmentLongClick(fragment: MapFragment, segment: Segment, point: LatLng) {
        Haptics.longPress(requireContext())

        val actions = if (TourStatistics.isBeeline(segment)) {
            arrayOf(
                getString(NavigationR.string.tourplanner_insert),
                getString(NavigationR.string.tourplanner_reroute),
            )
        } else {
            arrayOf(
                getString(NavigationR.string.tourplanner_insert),
                getString(NavigationR.string.tourplanner_connect_directly),
                getString(NavigationR.string.tourplanner_list_reverse),
            )
        }

        val segmentId = segment.id
        val pointString = ObjectMappers.getSharedMapper().writeValueAsString(point.toApiLocation())

        SimpleDialogFragment
            .builder()
            .title(getString(NavigationR.string.options))
            .items(actions)
            .extras(segmentId, pointString)
            .showAsList(true)
            .build()
            .also {
                showDialog(it, "tour_planner_segment_options")
            }
    }

    /**
     * The right tab is the map and the left tab the list; the FAB switches between them.
     */
    override fun createPanelTabs(): BaseMapModuleFragment.PanelTabs {
        val leftTab = BaseMapModuleFragment.PanelTab(
            NavigationR.string.list,
            R.drawable.ic_listing_abc,
            PANEL_TAB_LIST_ITEM,
        )

        val rightTab = BaseMapModuleFragment.PanelTab(
            NavigationR.string.map,
            R.drawable.ic_map,
            PANEL_TAB_MAP_ITEM,
        )

        return BaseMapModuleFragment.FabPanelTabs(
            mapListSwitchButton,
            rightTab,
            leftTab,
        )
    }

    override fun onWaypointSaved(
        fragment: WaypointBottomSheet,
        segmentId: String?,
        title: String,
        icon: WaypointIcon,
        description: String?,
    ) {
        // A sheet without a segment id saves nothing.
        if (segmentId != null) {
            viewModel.saveWaypoint(segmentId, title, icon, description)
        }
    }

    /**
     * Routes every SimpleDialogFragment answer by tag; unmatched tags go to the superclass. Most
     * branches dismiss the dialog themselves before acting.
     */
    override fun onDialogButtonClicked(fragment: SimpleDialogFragment, which: Int) {
        if ("exit_dialog" == fragment.tag) {
            fragment.dismiss()
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    saveTour()
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    // With drawers and an activity-scoped model the user goes home; otherwise
                    // changes are discarded only when the model is shared, and the module closes
                    // either way.
                    if (isDrawerEnabled() && useSharedViewModelOwner) {
                        navigator().openHome()
                    } else {
                        if (useSharedViewModelOwner) {
                            viewModel.discardChanges()
                        }
                        closeModule()
                    }
                }
            }
        } else if ("tour_planner_first_launch" == fragment.tag) {
            // The hint is marked shown only when the checkbox is ticked; otherwise it appears
            // again next time.
            if (fragment.isCheckboxChecked()) {
                settings?.markShown("tour_planner_first_launch_dialog")
            }
            fragment.dismiss()
        } else if ("tour_planner_beeline_enabled" == fragment.tag) {
            if (fragment.isCheckboxChecked()) {
                settings?.markShown("tour_planner_beeline_enable_dialog")
            }
            fragment.dismiss()
        } else if ("tour_planner_login_barrier" == fragment.tag) {
            fragment.dismiss()
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Only the positive button opens login; the negative one just dismisses.
                    ScreenOpener.openLogin(this, dialogTag = "login_dialog")
                }
            }
        } else if ("tour_planner_start_tracking" == fragment.tag) {
            fragment.dismiss()

            val isNavMode = NavigationSupport.isEnabled(requireContext())
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // tour?.also only requires a loaded tour; the block does not use it.
                    tour?.also {
                        viewModel.finishForTracking(false, isNavMode)
                    }
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    tour?.also {
                        viewModel.finishForTracking(true, isNavMode)
                    }
                }
            }
        } else if ("tour_planner_segment_options" == fragment.tag) {
            fragment.dismiss()

            // Both extras must be present and the payload must parse as an ApiLocation; any
            // missing extra or parse exception ends the handling without a message.
            val segmentId = fragment.extras()?.getOrNull(0) ?: return
            val payload = fragment.extras()?.getOrNull(1) ?: return
            val location = try {
                ObjectMappers.getSharedValidatingMapper()
                    .readValue(payload, ApiLocation::class.java)
            } catch (e: Exception) {
                null
            } ?: return

            // Indices match the item order of onSegmentLongClick; index 1 toggles routing whether
            // its label says reroute or connect directly.
            when (which) {
                0 -> {
                    withMapInteraction { snapSegmentPoint(location, this, segmentId, it) }
                }

                1 -> {
                    withMapInteraction { toggleSegmentRouting(location, this, segmentId, it) }
                }

                2 -> {
                    viewModel.reverse()
                }
            }
        } else if ("continue_editing_other_entry_dialog" == fragment.tag) {
            fragment.dismiss()

            // The negative answer starts over: the points go back into the arguments and changes
            // are discarded, so onChanged can pick them up on a later emission.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                val startPoint = fragment.arguments?.getParcelable<ApiLocationWrapper>(ARG_START_POINT)?.value()
                val endPoint = fragment.arguments?.getParcelable<ApiLocationWrapper>(ARG_END_POINT)?.value()

                startPoint?.let { arguments?.putParcelable(ARG_START_POINT, ApiLocationWrapper(it)) }
                endPoint?.let { arguments?.putParcelable(ARG_END_POINT, ApiLocationWrapper(it)) }
                viewModel.discardChanges()
            }
        } else {
            super.onDialogButtonClicked(fragment, which)
        }
    }

    override fun onMapStyleChanged(isDarkMap: Boolean) {
        super.onMapStyleChanged(isDarkMap)

        val context = requireContext()
        // The FAB background follows the map style only when map buttons are tinted.
        if (!ViewUtils.hasTintedMapButtons(context)) {
            return
        }

        mapListSwitchButton?.backgroundTintList = ContextCompat.getColorStateList(
            context,
            when {
                isDarkMap -> R.color.oa_gray_3f
                else -> NavigationR.color.oa_white
            },
        )
    }

    override fun isMapModule(): Boolean {
        return true
    }

    override fun initialPanelTab(): String {
        return PANEL_TAB_MAP_ITEM
    }

    /**
     * The names double as tool tags in the tools card; findByName maps tags back.
     */
    enum class ToolButton {
        SELECT_CATEGORY,

        UNDO,
        REDO,

        /**
         * Toggles snapping to the routing network.
         */
        TOGGLE_ROUTING_ENGINE,
        ;

        companion object {
            fun findByName(name: String): ToolButton? {
                // valueOf throws IllegalArgumentException for unknown names, which becomes null
                // here.
                return try { valueOf(name) } catch (e: IllegalArgumentException) { null }
            }
        }
    }

    /**
     * While the elevation profile is touched on a compact phone screen, the tools card fades out
     * and back in; tablets and a null fragment are left alone.
     */
    class ElevationProfileCallback(
        @JvmField val fragment: TourPlannerFragment?,
    ) : OoiElevationProfileView.Callback(fragment) {

        override fun onTouchEnded() {
            setToolsVisible(true)
            super.onTouchEnded()
        }

        override fun onTouchStarted() {
            setToolsVisible(false)
            super.onTouchStarted()
        }

        fun setToolsVisible(visible: Boolean) {
            val fragment = fragment
            if (fragment == null || fragment.isTablet()) {
                return
            }

            val context = fragment.requireContext()
            if (!ViewUtils.isCompactScreen(context)) {
                return
            }

            // The card is made visible before fading in, while fading out sets it GONE only when
            // the animation ends. A ViewPropertyAnimator starts on its own, so no start() call is
            // needed.
            if (visible) {
                fragment.toolsCard?.visibility = View.VISIBLE
            }

            fragment.toolsCard
                ?.animate()
                ?.setDuration(200L)
                ?.alpha(if (visible) 1.0f else 0.0f)
                ?.setListener(ElevationFadeListener(visible, fragment))
        }

        private class ElevationFadeListener(
            private val visible: Boolean,
            private val fragment: TourPlannerFragment,
        ) : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                if (!visible) {
                    fragment.toolsCard?.visibility = View.GONE
                }
            }
        }
    }

    companion object {
        /**
         * Saved-state keys written by onSaveInstanceState and read by onCreate.
         */
        private const val AUTO_ENABLED_ALERTS_LAYER = "auto_enabled_alerts_layer"
        private const val TAG_CHANGED_CONFIGURATION = "tag_changed_configuration"

        /**
         * Argument keys; the start and end point keys are also used inside the continue-editing
         * dialog's arguments.
         */
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_TEMPLATE_TOUR_ID = "template_tour_id"
        private const val ARG_TEMPLATE_TOUR_SHARE_TOKEN = "template_tour_share_token"
        private const val ARG_START_POINT = "start_point"
        private const val ARG_END_POINT = "end_point"
        private const val ARG_USE_SHARED_VM_OWNER = "use_shared_view_model_owner"
        private const val ARG_SHOW_EXIT_DIALOG = "show_exit_dialog"

        /**
         * Tags of the two panel tabs, also used when selecting a tab in code.
         */
        private const val PANEL_TAB_LIST_ITEM = "item_list"
        private const val PANEL_TAB_MAP_ITEM = "navigation_item_map"

        /**
         * Categories for which snapping to roads is switched off automatically when they are selected.
         */
        @JvmField
        val beelineCategories = arrayOf("canyoning", "waterHiking", "kayak")

        /**
         * Creates a new fragment to plan a tour from scratch.
         *
         * @return the new fragment instance.
         */
        @JvmStatic
        fun createNew(): TourPlannerFragment = createWithArguments(
            tourId = null,
            templateTourId = null,
            templateToken = null,
            startPoint = null,
            endPoint = null,
            useSharedViewModelOwner = true,
        )

        /**
         * Creates a new fragment to plan a route from scratch.
         *
         * @return the new fragment instance.
         */
        @JvmStatic
        fun createForRoute(
            startPoint: ApiLocation?,
            endPoint: ApiLocation?,
        ): TourPlannerFragment = createWithArguments(
            tourId = null,
            templateTourId = null,
            templateToken = null,
            startPoint = startPoint,
            endPoint = endPoint,
            useSharedViewModelOwner = true,
        )

        /**
         * Creates a new fragment to create a tour from the template tour with the passed id.
         *
         * @param tourId                  the id of an existing tour or null.
         * @param templateTourId          the template tour's id.
         * @param templateToken           the private template tour's share token.
         * @param startPoint              an optional start location.
         * @param endPoint                an optional end location.
         * @param useSharedViewModelOwner whether the view model is shared with the activity.
         */
        fun createWithArguments(
            tourId: String?,
            templateTourId: String?,
            templateToken: String?,
            startPoint: ApiLocation?,
            endPoint: ApiLocation?,
            useSharedViewModelOwner: Boolean = tourId == null,
            for3DFlightCreation: Boolean = false,
        ): TourPlannerFragment {
            // The title id is always put; the other keys only when non-null, so absent values read
            // back as null. useSharedViewModelOwner defaults to true only for a new tour, and the
            // flight factory passes false.
            return TourPlannerFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", NavigationR.string.tourplanner)
                    if (tourId != null) {
                        putString(ARG_OOI_ID, tourId)
                    }
                    if (templateTourId != null) {
                        putString(ARG_TEMPLATE_TOUR_ID, templateTourId)
                    }
                    if (startPoint != null) {
                        putParcelable(ARG_START_POINT, ApiLocationWrapper(startPoint))
                    }
                    if (endPoint != null) {
                        putParcelable(ARG_END_POINT, ApiLocationWrapper(endPoint))
                    }
                    if (templateToken != null) {
                        putString(
                            ARG_TEMPLATE_TOUR_SHARE_TOKEN,
                            templateToken,
                        )
                    }
                    putBoolean(ARG_USE_SHARED_VM_OWNER, useSharedViewModelOwner)
                    putBoolean("for_3d_flight_creation", for3DFlightCreation)
                }
            }
        }

        /**
         * Creates a new fragment to edit the tour with the passed id.
         *
         * @return the new fragment instance.
         */
        @JvmStatic
        fun createForTour(
            tourId: String,
            useSharedViewModelOwner: Boolean,
        ): TourPlannerFragment = createWithArguments(
            tourId = tourId,
            templateTourId = null,
            templateToken = null,
            startPoint = null,
            endPoint = null,
            useSharedViewModelOwner = useSharedViewModelOwner,
        )

        /**
         * Creates a new fragment to create a tour from the template tour with the passed id.
         *
         * @param templateTourId the template tour's id.
         * @param templateToken  the private template tour's share token.
         */
        @JvmStatic
        fun createFromTemplateForFlight(
            templateTourId: String,
            templateToken: String?,
            for3DFlightCreation: Boolean = false,
        ): TourPlannerFragment {
            // Template tours always use a fragment-scoped view model here.
            return createWithArguments(
                null,
                templateTourId,
                templateToken,
                null,
                null,
                false,
                for3DFlightCreation,
            )
        }

        /**
         * Creates a new fragment to create a tour from the template tour with the passed id.
         *
         * @param templateTourId the template tour's id.
         * @param templateToken  the private template tour's share token.
         */
        @JvmStatic
        fun createFromTemplate(templateTourId: String, templateToken: String?): TourPlannerFragment =
            createFromTemplateForFlight(templateTourId, templateToken)

        /**
         * Each action handler below ignores taps while BUSY, then clears the selection and
         * dismisses the card before editing. Here the snippet itself travels with its point.
         */
        private fun onStartSegmentClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            // Update the marker and remove the action sheet
            fragment.viewModel.clearSelection()
            fragment.dismissSnippet()

            fragment.runWithLoginCheck {
                fragment.viewModel.addPoint(snippet.point, snippet)
            }
        }

        private fun onNextSegmentClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            // Update the marker and remove the action sheet
            fragment.viewModel.clearSelection()
            fragment.dismissSnippet()

            // Snippets of type OTHER contribute only their point; all other snippets are passed
            // along with it.
            val pointSnippet = if (snippet.type != OoiType.OTHER) snippet else null
            fragment.runWithLoginCheck {
                fragment.viewModel.addPoint(snippet.point, pointSnippet)
            }
        }

        private fun onDeleteSegmentClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            // Update the marker and remove the action sheet
            fragment.viewModel.clearSelection()
            fragment.dismissSnippet()

            // Remove the segment represented by this snippet
            fragment.viewModel.deleteSegment(snippet.id)
        }

        private fun onSplitSegmentClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            fragment.viewModel.clearSelection()
            fragment.dismissSnippet()

            // Only segment point snippets with a segment id can be split; anything else does
            // nothing.
            val data = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData ?: return
            data.segmentId?.let { segmentId ->
                fragment.viewModel.splitSegment(
                    segmentId,
                    snippet.point,
                    data.tolerance,
                )
            }
        }

        /**
         * Passes the snippet point as both source and target of relocateSegmentPoint, with the
         * snippet's tolerance.
         */
        private fun onInsertPointClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            fragment.getMapViewModel().clearSelection()
            fragment.dismissSnippet()

            val data = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData ?: return
            data.segmentId?.let { segmentId ->
                fragment.viewModel.relocateSegmentPoint(
                    segmentId,
                    snippet.point,
                    snippet.point,
                    data.tolerance,
                )
            }
        }

        private fun onDeletePointClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            fragment.getMapViewModel().clearSelection()
            fragment.dismissSnippet()

            val data = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData ?: return
            data.segmentId?.let { segmentId ->
                fragment.viewModel.deleteSegmentPoint(
                    segmentId,
                    snippet.point,
                    data.tolerance,
                )
            }
        }

        private fun onCreateWaypointClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            fragment.getMapViewModel().clearSelection()
            fragment.dismissSnippet()

            // A new waypoint starts with the snippet title, no description and a flag icon.
            val waypointSheet = WaypointBottomSheet.newInstance(
                WaypointBottomSheet.Source.TOURPLANNER,
                snippet.id,
                snippet.title,
                null,
                WaypointIcon.Name.FLAG,
                false,
            )

            fragment.showDialog(waypointSheet, "waypoint_bottom_sheet")
        }

        private fun onEditWaypointClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            fragment.getMapViewModel().clearSelection()
            fragment.dismissSnippet()

            // Editing needs segment snippet data; the sheet is prefilled from its waypoint fields.
            val data = (snippet as? OtherSnippet)?.data as? SegmentSnippetData ?: return

            val waypointSheet = WaypointBottomSheet.newInstance(
                WaypointBottomSheet.Source.TOURPLANNER,
                snippet.id,
                data.waypointTitle,
                data.waypointDescription,
                data.waypointIconName,
            )

            fragment.showDialog(waypointSheet, "waypoint_bottom_sheet")
        }

        private fun onDeleteWaypointClicked(fragment: TourPlannerFragment, snippet: OoiSnippet, view: View) {
            if (fragment.viewModel.loadState().value == TourPlannerMapViewModel.LoadState.BUSY) {
                return
            }

            fragment.getMapViewModel().clearSelection()
            fragment.dismissSnippet()

            fragment.viewModel.deleteWaypoint(snippet.id)
        }

        private fun showSnippetOnMap(snippet: OoiSnippet, interaction: MapBoxFragment.MapInteraction) {
            interaction.highlightSnippet(snippet)
        }

        private fun showTourOnMap(tour: Tour?, interaction: MapBoxFragment.MapInteraction) {
            interaction.zoomToTour(tour, true)
        }

        /**
         * The tolerance turns 30 dp into metres at the point's latitude. Example: 2 m per pixel
         * and 30 dp at 3x density, 90 px, give 180 m. A match on a beeline segment is relocated
         * onto itself; a match on a routed one splits the segment.
         */
        private fun snapSegmentPoint(
            point: ApiLocation,
            fragment: TourPlannerFragment,
            segmentId: String,
            interaction: MapBoxFragment.MapInteraction,
        ) {
            val tolerance = interaction.metersPerPixel(point.latitude) *
                DimensionUtils.dpToPx(fragment.requireContext(), 30f)

            val match = fragment.viewModel.findSegmentPoint(segmentId, point, tolerance)

            if (match != null) {
                if (TourStatistics.isBeeline(match.segment())) {
                    fragment.viewModel.relocateSegmentPoint(segmentId, match.location(), match.location(), tolerance)
                } else {
                    fragment.viewModel.splitSegment(segmentId, match.location(), tolerance)
                }
            }
        }

        private fun toggleSegmentRouting(
            point: ApiLocation,
            fragment: TourPlannerFragment,
            segmentId: String,
            interaction: MapBoxFragment.MapInteraction,
        ) {
            // Same 30 dp tolerance as snapSegmentPoint, so both long-press options match points
            // alike.
            val tolerance = interaction.metersPerPixel(point.latitude) *
                DimensionUtils.dpToPx(fragment.requireContext(), 30f)

            fragment.viewModel.toggleSegmentRouting(
                segmentId,
                point,
                tolerance,
            )
        }

        private fun replaceSegmentPoint(
            fragment: TourPlannerFragment,
            segmentId: String,
            from: LatLng,
            to: LatLng,
            pointData: SegmentPointSnippetData,
            interaction: MapBoxFragment.MapInteraction,
        ) {
            // The selection and card are cleared before relocating so they do not point at the old
            // position.
            fragment.getMapViewModel().clearSelection()
            fragment.dismissSnippet()

            fragment.viewModel.relocateSegmentPoint(
                segmentId,
                from.toApiLocation(),
                to.toApiLocation(),
                pointData.tolerance,
            )
        }

        private fun selectSegmentPoint(
            point: LatLng,
            fragment: TourPlannerFragment,
            segment: Segment,
            interaction: MapBoxFragment.MapInteraction,
        ) {
            // Same 30 dp tolerance; without a match within it the selection stays unchanged.
            val tolerance = interaction.metersPerPixel(point.latitude) *
                DimensionUtils.dpToPx(fragment.requireContext(), 30f)

            val match = fragment.viewModel.findSegmentPoint(segment.id, point.toApiLocation(), tolerance)
            if (match != null) {
                val snippet = SnippetFactory.fromSegmentPoint(fragment.requireContext(), match)
                fragment.getMapViewModel().selectSnippet(snippet)
            }
        }

        /**
         * Removes the marker that the elevation profile placed under this id.
         */
        private fun clearElevationMarker(interaction: MapBoxFragment.MapInteraction) {
            interaction.removeMarker("elevation_profile_marker")
        }
    }
}
