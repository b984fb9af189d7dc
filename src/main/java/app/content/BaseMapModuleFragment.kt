/*
 * Map events reach this screen only between onViewCreated and onDestroyView, because it registers
 * itself with the activity's map listener there and removes itself there. The map's listener
 * callbacks are passed on to open hooks that subclasses override; by default only a tapped snippet
 * does something, showing its card. Panel tab listeners added before the view exists are kept and
 * copied into the tabs made in onViewCreated. The map view model belongs to the activity and is
 * shared, so this screen clears its snippets, segments, paths and selection when its view goes.
 * Each activity callback goes through a safe cast, so it does nothing when the activity lacks that
 * interface.
 */
package app.content

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.crop.TourPlannerMapViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapPadding
import com.zendelix.showcase.map.MapState
import com.zendelix.showcase.map.SnippetCardFragment
import com.zendelix.thueringerwald.R
import dialogs.SimpleDialogFragment
import utils.DeviceUtils

/**
 * A screen over the map that works on it: it gets the map's events while its view exists, shows
 * snippet cards and dialogs, lays out the map around its views, and switches between its list and
 * the map with panel tabs.
 */
open class BaseMapModuleFragment : ModuleFragment(), MapFragment.MapListener, SimpleDialogFragment.ButtonListener,
    Toolbar.OnMenuItemClickListener {

    class PanelTab(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int, val tag: String)

    abstract class PanelTabs {
        /**
         * Filled from the fragment's stored listeners in onViewCreated.
         */
        internal val listeners = mutableListOf<(String, Boolean) -> Unit>()
        private var selected: String? = null

        fun selectedTag(): String? = selected

        fun select(tag: String, animate: Boolean) {
            // Stored before onSelected and the listeners run, so selectedTag() already gives the
            // new tag inside them.
            selected = tag
            onSelected(tag)
            // A copy is iterated so a listener may add or remove listeners without breaking the
            // loop.
            listeners.toList().forEach { it(tag, animate) }
        }

        protected abstract fun onSelected(tag: String)
    }

    /** Two tabs behind one button, which shows and selects the tab not selected. */
    class FabPanelTabs(private val fab: FloatingActionButton?, private val rightTab: PanelTab, private val leftTab: PanelTab) : PanelTabs() {
        init {
            // Each tap selects the other tab. With nothing selected yet, other(null) is the right
            // tab, so the first tap selects the right tab.
            fab?.setOnClickListener { select(other(selectedTag()).tag, true) }
        }

        private fun other(tag: String?) = if (tag == rightTab.tag) leftTab else rightTab

        override fun onSelected(tag: String) {
            // The button shows the tab that a tap would switch to, not the current one.
            fab?.setImageResource(other(tag).iconRes)
            fab?.contentDescription = fab?.context?.getString(other(tag).titleRes)
        }
    }

    class Drawer internal constructor(private val layout: DrawerLayout) {
        fun isOpen(): Boolean = layout.isDrawerOpen(GravityCompat.START)
    }

    /** Lays out the map anew, opens the drawer, opens screens and sections. */
    inner class ModuleNavigator internal constructor() {
        /**
         * Asks the activity to lay out the map again, for instance after createMapState would give
         * other padding.
         */
        fun update() {
            (activity as? MapFragment.MapUiListener)?.updateMapLayout()
        }

        fun open() {
            (activity as? NavigationListener)?.onDrawerOpen()
        }

        fun open(fragment: Fragment, sharedElements: List<Pair<View, String>>?) {
            (activity as? NavigationHost)?.showFragment(fragment, sharedElements)
        }

        /** Hands the intent to the section; false when there is none. */
        fun deliverIntent(identifier: String, intent: Intent): Boolean =
            (activity as? NavigationHost)?.forwardToMenuItem(identifier, intent) == true

        fun openHome() {
            // Selecting the bottom bar's first item switches to the first section.
            activity?.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)?.let { it.selectedItemId = it.menu.getItem(0).itemId }
        }
    }

    private var panelTabs: PanelTabs? = null
    private val panelTabListeners = mutableListOf<(String, Boolean) -> Unit>()
    private var listContainer: View? = null

    val safeViewLifecycleOwner: LifecycleOwner
        get() = lifecycleOwner()

    fun isTablet(): Boolean = DeviceUtils.isTablet(requireContext())

    /** A section's own screen opens the activity's drawer. */
    open fun isDrawerEnabled(): Boolean = activity is NavigationListener && isSectionRoot()

    fun isJoinedUiMode(): Boolean = isTablet()

    private fun drawerLayout() = activity?.findViewById<DrawerLayout>(R.id.drawer_layout)

    fun leftDrawer(): Drawer? = drawerLayout()?.let { Drawer(it) }

    fun isRightDrawerOpen(): Boolean = drawerLayout()?.isDrawerOpen(GravityCompat.END) == true

    /**
     * Null while the fragment is not added; navigator() gives one in any case.
     */
    fun moduleController(): ModuleNavigator? = if (isAdded) ModuleNavigator() else null

    fun navigator(): ModuleNavigator = ModuleNavigator()

    fun oax(): OAX = OAX(requireContext())

    /**
     * Scoped to the activity, so every screen of that activity shares this model and its state.
     */
    fun getMapViewModel(): TourPlannerMapViewModel = ViewModelProvider(requireActivity()).get(TourPlannerMapViewModel::class.java)

    fun withMapInteraction(block: (MapBoxFragment.MapInteraction) -> Unit) {
        (activity as? MapFragment.MapUiListener)?.requestMapInteraction { block(it) }
    }

    /** The map's padding; on tablets the list lies over the map's left side. */
    open fun createMapState(): MapState {
        val state = MapState.forActivity(requireActivity())
        // Before layout the list's width is 0, and then the activity's state is used unchanged.
        val list = listContainer?.takeIf { isTablet() && it.width > 0 } ?: return state
        // Example: activity padding left 0 and a list 400 px wide give a left padding of 400.
        return MapState(state.padding.run { MapPadding(left + list.width, top, right, bottom, hasBottomInset) }, true)
    }

    override fun getMapPadding(): MapPadding = createMapState().padding

    fun showDialog(dialog: DialogFragment, tag: String?) = showFragment(dialog, tag)

    /**
     * Allows state loss so it also works after the state is saved; an unknown tag does nothing.
     */
    fun dismissDialog(tag: String) {
        (childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    fun panelTabs(): PanelTabs? = panelTabs

    fun addPanelTabListener(listener: (String, Boolean) -> Unit) {
        panelTabListeners.add(listener)
    }

    open fun createPanelTabs(): PanelTabs? = null

    open fun initialPanelTab(): String? = null

    open fun isMapModule(): Boolean = false

    fun hidesSearchFilter(): Boolean = true

    fun setListContainer(view: View?) {
        listContainer = view
    }

    fun showSnippetCard(fragment: MapFragment, snippet: OoiSnippet, @Suppress("UNUSED_PARAMETER") animate: Boolean) {
        // Only one card at a time: the open one closes before the new one is added.
        dismissSnippet()
        val card = SnippetCardFragment.newInstance(fragment, snippet)
        showFragment(card, SnippetCardFragment.TAG)
        onSnippetOpened(card, snippet)
    }

    fun dismissSnippet() {
        (childFragmentManager.findFragmentByTag(SnippetCardFragment.TAG) as? SnippetCardFragment)?.close()
    }

    /** Back to the screen below; a section's own screen goes to the first section. */
    fun closeModule() {
        // A section's own screen has nothing below it, so closing it switches to the first
        // section.
        if (isSectionRoot()) navigator().openHome() else contentListener?.popFragment()
    }

    fun closeChildFragment(fragment: Fragment?, tag: String) {
        // popBackStack throws once the state is saved, so then nothing is closed.
        if (fragment != null && !childFragmentManager.isStateSaved) {
            // Pops the entry of that name and every entry above it.
            childFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MapFragment.MapUiListener)?.addMapListener(this)
        panelTabs = createPanelTabs()?.also { tabs ->
            tabs.listeners.addAll(panelTabListeners)
            // The initial tab is selected without animation, and the listeners get animate =
            // false.
            initialPanelTab()?.let { tabs.select(it, false) }
        }
    }

    override fun onDestroyView() {
        (activity as? MapFragment.MapUiListener)?.removeMapListener(this)
        // The next screen over the shared map must not inherit this screen's snippets, lines or
        // selection.
        getMapViewModel().run {
            setSnippets(null)
            setSegments(null)
            setOriginalPaths(null)
            clearSelection()
        }
        panelTabs = null
        // Cleared so a new view does not get the old view's listeners twice.
        panelTabListeners.clear()
        super.onDestroyView()
    }

    // What the screen does on the map: by default nothing, or a tapped snippet's card

    override fun onMapClick(fragment: MapFragment, location: LatLng): Boolean = false

    open fun onSegmentClick(fragment: MapFragment, segment: Segment, point: LatLng) {}

    open fun onSegmentLongClick(fragment: MapFragment, segment: Segment, point: LatLng) {}

    open fun onSnippetClick(fragment: MapFragment, snippet: OoiSnippet) = showSnippetCard(fragment, snippet, true)

    open fun createSnippetActionView(fragment: MapFragment, snippet: OoiSnippet): View? = null

    open fun onSnippetDragStarted(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean = false

    open fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {}

    open fun onSnippetOpened(fragment: SnippetCardFragment, snippet: OoiSnippet) {}

    /** The point is no longer selected, unless another card has taken its place. */
    open fun onSnippetClosed(fragment: SnippetCardFragment, snippet: OoiSnippet, closedByTap: Boolean) {
        // Compared by identity: when another snippet has already been selected, closing the old
        // card leaves the new selection.
        if (getMapViewModel().selection().value === snippet) getMapViewModel().clearSelection()
    }

    open fun onMapStyleChanged(isDarkMap: Boolean) {}

    override fun onDialogButtonClicked(fragment: SimpleDialogFragment, which: Int) {}

    override fun onMenuItemClick(menuItem: MenuItem): Boolean = false

    open fun onCloseRequested(fragment: BaseFragment) {
        // Pops the top entry of the child stack.
        childFragmentManager.popBackStack()
    }

    /**
     * The listener's callbacks below only pass their arguments on to the hooks above.
     */
    override fun onSnippetClicked(fragment: MapFragment, snippet: OoiSnippet) = onSnippetClick(fragment, snippet)

    override fun onSnippetTouched(fragment: MapFragment, snippet: OoiSnippet, location: LatLng) = onSnippetDragStarted(fragment, snippet, location)

    override fun onSnippetDropped(fragment: MapFragment, snippet: OoiSnippet, originPosition: LatLng, targetPosition: LatLng) =
        onSnippetDragged(fragment, snippet, originPosition, targetPosition)

    override fun onSegmentClicked(fragment: MapFragment, segment: Segment, loc: LatLng) = onSegmentClick(fragment, segment, loc)

    override fun onSegmentLongClicked(fragment: MapFragment, segment: Segment, loc: LatLng) = onSegmentLongClick(fragment, segment, loc)
}
