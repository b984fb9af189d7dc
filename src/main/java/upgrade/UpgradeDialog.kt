/*
 * Shows the paywall as a full-screen pager of panels loaded from the paywall's know-how pages,
 * with the comparison panel always last. The view is built first with no panels, and the pages'
 * answer then fills the pager. Two listeners keep the panels' bottom space and visibility in step
 * with the bottom bar and the current page. The upgrade button shows the membership sheet in the
 * child fragment manager, and the close button dismisses the dialog.
 */
package upgrade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.dialogs.AppDialogFragment
import app.obbetro.ObbeTroSheet
import app.paywall.BasePanelView
import app.paywall.PaywallComparisonView
import app.paywall.PaywallPanelView
import app.paywall.PaywallVideoPanelView
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.thueringerwald.R

/**
 * The paywall: the pro panels in a pager, one per know-how page of the paywall (a video panel
 * where the page's image carries a video), then the comparison of PRO and PRO+. Its button opens
 * the membership sheet.
 */
class UpgradeDialog : AppDialogFragment() {

    /**
     * Empty until the pages arrive; until then, the layout and page listeners below act on
     * nothing.
     */
    private var panels: List<BasePanelView> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate() so the style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_upgrade, container, false)
        val pager = view.findViewById<ViewPager>(R.id.paywall_pager)
        val bottomBar = view.findViewById<View>(R.id.paywall_bottom_bar)
        view.findViewById<View>(R.id.button_close).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.button_upgrade).setOnClickListener {
            ObbeTroSheet.newInstance().show(childFragmentManager, ObbeTroSheet::class.java.name)
        }
        // The panels leave room at their bottom for the bar with the button.
        bottomBar.addOnLayoutChangeListener { bar, _, _, _, _, _, _, _, _ ->
            panels.forEach { it.bottomPlaceholderHeight = bar.height }
        }
        // Only the panel at the selected position is told it is visible; all others get false.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                panels.forEachIndexed { index, panel -> panel.updateVisible(index == position) }
            }
        })
        OAX(requireContext()).projectX().knowledgePages(PAYWALL_TAG).async { pages ->
            if (getView() != null) {
                // The bar's height is passed now, because its layout listener may have run before
                // any panels existed.
                showPanels(pager, pages.orEmpty(), bottomBar.height)
            }
        }
        return view
    }

    private fun showPanels(pager: ViewPager, pages: List<KnowledgePage>, bottomHeight: Int) {
        val context = requireContext()
        // A page whose first image has an external video URL gets a video panel; any other page
        // gets a plain one.
        panels = pages.map { page ->
            val panel = if (page.images?.firstOrNull()?.videoInfo?.externalVideoUrl != null) {
                PaywallVideoPanelView(context, null)
            } else {
                PaywallPanelView(context, null)
            }
            panel.apply { bindPanel(page) }
        } + PaywallComparisonView(context, null)
        panels.forEach { it.bottomPlaceholderHeight = bottomHeight }
        pager.adapter = PanelAdapter(panels)
        // The comparison panel is always appended, so the list is never empty, and the first page
        // starts visible without waiting for a page change.
        panels.first().updateVisible(true)
    }

    /**
     * Each page's object is its panel view itself, so instantiateItem() adds the stored view and
     * destroyItem() removes it; the same view is added again when that page comes back.
     */
    private class PanelAdapter(private val panels: List<BasePanelView>) : PagerAdapter() {

        override fun getCount(): Int = panels.size

        override fun isViewFromObject(view: View, item: Any): Boolean = view == item

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            panels[position].also { container.addView(it) }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    companion object {
        private const val PAYWALL_TAG = "paywall"

        @JvmStatic
        fun newInstance(): UpgradeDialog = UpgradeDialog()
    }
}
