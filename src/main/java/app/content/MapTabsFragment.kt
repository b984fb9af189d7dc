/*
 * Hosts two child fragments in one container and switches between them with a tab strip, where the
 * map fragment is one tab and a recently-viewed content list is the other. onCreateView reuses
 * child fragments restored by the child fragment manager, or adds new ones hidden. It then builds
 * the tabs, selects the saved or first tab and hides the tab strip. Tab callbacks go through
 * showTabFragment, which shows one child and hides the other. The selected index goes into the
 * saved state and is read back on the next onCreateView.
 */
package app.content

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.map.MyMapFragment
import com.zendelix.skyline.R
import app.extensions.FragmentUtils
import lists.AdditionalContentFragment
import app.binding.ModuleLayoutBinding

class MapTabsFragment : ModuleFragment() {

    private var mapFragment: MyMapFragment? = null
    private var contentFragment: AdditionalContentFragment? = null
    private var tabLayout: TabLayout? = null

    /**
     * selectedTabPosition is -1 when no tab is selected; getTabAt(-1) later returns null, so
     * neither child is shown.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("current_tab_index", tabLayout?.selectedTabPosition ?: 0)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ModuleLayoutBinding.inflate(com.zendelix.thueringerwald.R.layout.fragment_additional_map_data_module, inflater, container)

        val toolbar = binding.findView(com.zendelix.thueringerwald.R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        // After recreation the child fragment manager has already restored the children, so
        // looking them up by tag first keeps a second copy from being added to the same container.
        mapFragment = childFragmentManager.findFragmentByTag(MAP_FRAGMENT_TAG) as? MyMapFragment
        if (mapFragment == null && FragmentUtils.isActive(this)) {
            mapFragment = MyMapFragment.newInstance()
            // commitNow runs synchronously, so the child is in the manager before any tab
            // selection below commits a show or hide for it. It is added hidden and stays
            // invisible until a tab selects it.
            mapFragment?.let { fragment ->
                childFragmentManager.beginTransaction()
                    .add(com.zendelix.thueringerwald.R.id.fragment_container, fragment, MAP_FRAGMENT_TAG)
                    .hide(fragment)
                    .commitNow()
            }
        }

        contentFragment = childFragmentManager.findFragmentByTag(CONTENT_FRAGMENT_TAG) as? AdditionalContentFragment
        if (contentFragment == null && FragmentUtils.isActive(this)) {
            // The list is built for the recently-viewed basket's local id.
            contentFragment = AdditionalContentFragment.builder()
                .basketId(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                .build()
            contentFragment?.let { fragment ->
                childFragmentManager.beginTransaction()
                    .add(com.zendelix.thueringerwald.R.id.fragment_container, fragment, CONTENT_FRAGMENT_TAG)
                    .hide(fragment)
                    .commitNow()
            }
        }

        tabLayout = binding.findView(com.zendelix.thueringerwald.R.id.tab_layout) as TabLayout?
        tabLayout?.newTab()?.setCustomView(createTabView())?.setTag(MAP_FRAGMENT_TAG)?.let { tabLayout?.addTab(it) }
        tabLayout?.newTab()?.setText("Additional Content (TODO)")?.setTag(CONTENT_FRAGMENT_TAG)?.let { tabLayout?.addTab(it) }
        // The listener is registered after the tabs are added, so the automatic selection of the
        // first added tab does not reach showTabFragment.
        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTabFragment(tab.tag)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Reselection also shows the fragment. This is the path taken when the already
            // selected first tab is selected again at restore.
            override fun onTabReselected(tab: TabLayout.Tab) {
                showTabFragment(tab.tag)
            }
        })

        // Index 0 selects the tab that is already selected, which TabLayout reports as a
        // reselection and which shows the map. Index 1 reports a normal selection and shows the
        // content list.
        val tabIndex = savedInstanceState?.getInt("current_tab_index", 0) ?: 0
        tabLayout?.getTabAt(tabIndex)?.select()

        // The tab strip is gone from view, but the selection above still decides which child is
        // visible.
        tabLayout?.setVisibility(View.GONE)

        toolbar.setTitle(getString(com.zendelix.navigation.R.string.basket_myMapTitle))
        val imageView = ImageView(toolbar.context)
        imageView.setImageDrawable(ContextCompat.getDrawable(toolbar.context, com.zendelix.thueringerwald.R.drawable.ic_pro_app_bar_24dp))
        // The icon is added as an extra child view of the toolbar, after the title set above.
        toolbar.addView(imageView)

        setContentView(binding.findView(com.zendelix.thueringerwald.R.id.fragment_container))

        return binding.root
    }

    /**
     * The method acts only when both children exist. Any tag other than the map tag shows the
     * content list. Unlike the adds in onCreateView, these transactions use commit and run
     * asynchronously.
     */
    private fun showTabFragment(tag: Any?) {
        if (!FragmentUtils.isActive(this)) return

        mapFragment?.let { fragment ->
            contentFragment?.let { contentFragment ->
                if (tag == MAP_FRAGMENT_TAG) {
                    childFragmentManager.beginTransaction()
                        .show(fragment)
                        .hide(contentFragment)
                        .commit()
                } else {
                    childFragmentManager.beginTransaction()
                        .show(contentFragment)
                        .hide(fragment)
                        .commit()
                }
            }
        }
    }

    private fun createTabView(): TextView {
        val tabTextView = TextView(context)
        // setTextAppearance(int) exists only from API 23. Older devices need the overload that
        // takes a Context, which is deprecated on newer ones.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tabTextView.setTextAppearance(R.style.TextAppearance_Design_Tab)
        } else {
            tabTextView.setTextAppearance(tabTextView.context, R.style.TextAppearance_Design_Tab)
        }
        tabTextView.text = getString(com.zendelix.navigation.R.string.basket_myMapTitle)
        tabTextView.gravity = Gravity.CENTER
        tabTextView.ellipsize = TextUtils.TruncateAt.END
        tabTextView.maxLines = 1

        // The relative order is start, top, end, bottom, so the icon sits at the end of the text
        // and flips side in right-to-left layouts.
        tabTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            com.zendelix.thueringerwald.R.drawable.ic_pro,
            0
        )

        return tabTextView
    }

    companion object {
        private const val MAP_FRAGMENT_TAG = "my_map_fragment"
        private const val CONTENT_FRAGMENT_TAG = "additional_content_fragment"

        @JvmStatic
        fun newInstance(): MapTabsFragment {
            return MapTabsFragment().also {
                it.arguments = Bundle().apply {
                    // The title is passed as a string resource id under "module_title_id".
                    putInt("module_title_id", com.zendelix.navigation.R.string.map_mapContentPanel)
                }
            }
        }
    }
}
