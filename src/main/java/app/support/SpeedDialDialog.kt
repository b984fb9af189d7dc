/*
 * Shows a full-screen transparent dialog that expands a speed-dial FAB into the visible items of a
 * menu resource. The companion create() packs every option into the arguments Bundle. onCreate
 * inflates the menu and hides items. onCreateView positions the FAB, adds one animated entry per
 * visible item, and wires up dismissal. Picking an entry sends a local broadcast carrying the item
 * id and closes the dialog. Callers receive that broadcast by registering a SelectionReceiver
 * subclass with createFilter() on LocalBroadcastManager.
 */
package app.support

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import androidx.annotation.MenuRes
import androidx.core.view.ViewCompat
import androidx.core.view.iterator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dialogs.AppDialogFragment
import app.menu.MenuBuilder
import app.binding.ModuleLayoutBinding
import com.zendelix.showcase.framework.views.SpeedDialFabButton
import com.zendelix.thueringerwald.R

class SpeedDialDialog : AppDialogFragment() {
    private var speedDialFab: SpeedDialFabButton? = null
    /**
     * Set in onCreate and iterated in onCreateView, which the fragment lifecycle calls afterwards.
     */
    private lateinit var menu: Menu
    private var touchGuard: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        // The exception is reached only when the arguments bundle is null; create() always stores
        // this key.
        val menuRes = arguments?.getInt("menu_resource") ?: throw IllegalArgumentException(
            "Must not be started without menu parameter"
        )
        menu = MenuBuilder(context).inflate(menuRes).menu
        // Ids that are not in the menu are skipped by the safe call.
        arguments?.getIntArray("hidden_item_ids")?.forEach { id ->
            menu.findItem(id)?.isVisible = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = ModuleLayoutBinding.inflate(R.layout.fragment_speed_dial, inflater, container)

        speedDialFab = binding.findView(R.id.fab) as SpeedDialFabButton?
        speedDialFab?.setFabImageResource(R.drawable.ic_clear_group_a_24dp)
        speedDialFab?.setOnClickListener {
            dismiss()
        }

        val customMargins = arguments?.getIntArray("custom_margins")
        // customMargins is read as left, top, right, bottom, so it needs at least four entries. In
        // RTL the first and third values swap: [16, 0, 48, 24] becomes setMargins(48, 0, 16, 24).
        // Reassigning layoutParams makes the view pick up the change.
        speedDialFab?.layoutParams?.let { layoutParams ->
            if (layoutParams is ViewGroup.MarginLayoutParams && customMargins != null) {
                val isRtl = requireContext().resources.getBoolean(com.zendelix.navigation.R.bool.is_right_to_left)
                val left = if (isRtl) customMargins[2] else customMargins[0]
                val top = customMargins[1]
                val right = if (isRtl) customMargins[0] else customMargins[2]
                val bottom = customMargins[3]
                layoutParams.setMargins(left, top, right, bottom)
                speedDialFab?.layoutParams = layoutParams
            }
        }

        // If the FAB already has a valid layout, the split-screen shift is applied at once.
        // Otherwise a listener applies it after the next layout pass.
        speedDialFab?.let { speedDialFab ->
            if (ViewCompat.isLaidOut(speedDialFab) && !speedDialFab.isLayoutRequested) {
                val adjustForSplitScreen = arguments?.getBoolean("adjust_for_split_screen", false) ?: false
                if (ScreenUtils.isSplitScreen(requireActivity()) && adjustForSplitScreen) {
                    val displayWidth: Int = resources.displayMetrics.widthPixels
                    // usedSpace is the display width outside this window. A 2400 px display with a
                    // 1200 px window gives translationX = -1200, which moves the FAB left by that
                    // amount.
                    val usedSpace: Int = displayWidth - ScreenUtils.getWindowWidth(requireContext())
                    speedDialFab.translationX = -usedSpace.toFloat()
                }
            } else {
                object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // Removing itself first makes the listener run only once, so later layouts
                        // do not apply the shift again.
                        v.removeOnLayoutChangeListener(this)
                        val adjustForSplitScreen = arguments?.getBoolean("adjust_for_split_screen", false) ?: false
                        if (ScreenUtils.isSplitScreen(requireActivity()) && adjustForSplitScreen) {
                            val displayWidth: Int = resources.displayMetrics.widthPixels
                            val usedSpace: Int = displayWidth - ScreenUtils.getWindowWidth(requireContext())
                            this@SpeedDialDialog.speedDialFab?.translationX = -usedSpace.toFloat()
                        }
                    }
                }.let { layoutChangeListener ->
                    speedDialFab.addOnLayoutChangeListener(
                        layoutChangeListener
                    )
                }

            }
        }

        // Tapping anywhere outside the FAB hits the touch guard and closes the dialog.
        touchGuard = binding.findView(R.id.view_touch_guard)
        touchGuard?.setOnClickListener { dismiss() }

        // The tablet layout is used only on tablets in portrait orientation.
        if (ScreenUtils.isTablet(requireContext()) && !ScreenUtils.isLandscape(requireActivity())) {
            speedDialFab?.applyTabletLayout()
        }

        // Items hidden through hidden_item_ids, or already invisible in the menu, get no entry.
        for (item in menu) {
            if (!item.isVisible) {
                continue
            }

            // The entry's click broadcasts the item id before dismissing. When the FAB is null,
            // addItem is not called and the loop moves on.
            val itemView = speedDialFab?.addItem(
                item.title,
                item.icon,
                isActiveItem(item),
                true,
                isProItem(item)
            ) { _ ->

                LocalBroadcastManager.getInstance(
                    requireContext()
                )
                    .sendBroadcast(SelectionReceiver.createIntent(item.itemId))
                dismiss()
            } ?: continue

            // Each entry starts transparent and collapsed vertically, then animates to full height
            // and opacity.
            itemView.alpha = 0F
            itemView.scaleY = 0F
            itemView.animate().scaleY(1F).alpha(1F).start()
        }

        // The FAB itself fades in alongside its entries.
        speedDialFab?.apply {
            alpha = 0f
            animate().alpha(1f).start()
        }

        return binding.root
    }

    private fun isActiveItem(menuItem: MenuItem): Boolean {
        // Missing arguments or an absent array means no item is marked active; isProItem below
        // follows the same rule.
        val activeItemIds = arguments?.getIntArray("active_item_ids") ?: return false
        return activeItemIds.contains(menuItem.itemId)
    }

    private fun isProItem(menuItem: MenuItem): Boolean {
        val proItemIds = arguments?.getIntArray("pro_item_ids") ?: return false
        return proItemIds.contains(menuItem.itemId)
    }

    companion object {
        /**
         * @param adjustForSplitScreen true: positions FAB on the left side of the split screen if needed
         * @param menuResource id of the menu resource that will be used as content
         * @param customMargins left, top, right, bottom margins of the FAB if it should be different from the default
         * @param hiddenItemIds ids of menu items (defined in the xml) that should not be shown in the speed dial
         */
        @JvmStatic
        fun create(
            adjustForSplitScreen: Boolean = true,
            @MenuRes menuResource: Int,
            customMargins: IntArray? = null,
            hiddenItemIds: IntArray? = null,
            proItemIds: IntArray? = null,
            activeItemIds: IntArray? = null,
        ): SpeedDialDialog = SpeedDialDialog().apply {
            // Null arrays are stored as null and read back as null, which turns the matching
            // feature off.
            arguments = Bundle().apply {
                putBoolean("adjust_for_split_screen", adjustForSplitScreen)
                putInt("menu_resource", menuResource)
                putIntArray("hidden_item_ids", hiddenItemIds)
                putIntArray("custom_margins", customMargins)
                putIntArray("pro_item_ids", proItemIds)
                putIntArray("active_item_ids", activeItemIds)
            }
        }
    }

    /**
     * Base class for a broadcast receiver that handles callbacks from the speed dial
     */
    @Suppress("MemberVisibilityCanBePrivate")
    abstract class SelectionReceiver : BroadcastReceiver() {

        /**
         * The action and extra key are shared by createIntent, createFilter and onReceive, so
         * senders and receivers must use these helpers to match.
         */
        companion object {
            private const val SPEED_DIAL_ITEM_SELECTED =
                "com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED"
            private const val SELECTED_ID_KEY = "selected_item_id"

            @JvmStatic
            fun createFilter() = IntentFilter().apply {
                addAction(SPEED_DIAL_ITEM_SELECTED)
            }

            @JvmStatic
            fun createIntent(itemId: Int) = Intent(SPEED_DIAL_ITEM_SELECTED).apply {
                putExtra(SELECTED_ID_KEY, itemId)
            }
        }

        abstract fun onItemSelected(selectedItemId: Int)

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == SPEED_DIAL_ITEM_SELECTED) {
                // A broadcast without the extra delivers -1 to onItemSelected.
                onItemSelected(intent.getIntExtra(SELECTED_ID_KEY, -1))
            }
        }
    }
}
