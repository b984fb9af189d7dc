/*
 * Shows the app's start page: one text view with the discover text, under a title taken from the
 * navigation module's menu strings.
 */
package app.content

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R

/**
 * The discover section: the start page of the app.
 */
class DiscoverFragment : ModuleFragment() {

    /**
     * The title comes from the navigation module's resources, not from this app's own R class.
     */
    override fun getModuleTitle(): CharSequence = getString(NavigationR.string.menu_discover_page)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.discover__text))
}
