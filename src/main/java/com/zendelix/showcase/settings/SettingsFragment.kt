package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.preference.PreferenceFragmentCompat
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R

/**
 * The settings section: the app's preferences below a toolbar, from the given preference root
 * (an argument, or an extra of the intent that opened the section); the buddy beacon's root shows
 * its own settings.
 */
class SettingsFragment : ModuleFragment() {

    /** Arguments of the screen: its own, or those of the intent that it was opened for. */
    private fun argument(key: String): String? =
        arguments?.getBundle("intent_data")?.getString(key) ?: arguments?.getString(key)

    override fun getModuleTitle(): CharSequence? = argument("module_title") ?: getString(NavigationR.string.menu_settings)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        FrameLayout(container.context).apply { id = com.zendelix.thueringerwald.R.id.settings_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            val rootKey = argument(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT)
            val preferences = (if (rootKey == getString(R.string.preference_key_buddy_beacon_screen)) BuddyBeaconSettingsFragment() else AppPreferenceFragment()).apply {
                arguments = Bundle().apply { putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey) }
            }
            childFragmentManager.beginTransaction()
                .replace(com.zendelix.thueringerwald.R.id.settings_container, preferences, TAG_PREFERENCES)
                .commitNow()
        }
    }

    companion object {
        private const val TAG_PREFERENCES = "preferences"

        @JvmStatic
        fun newInstance(rootKey: String?, title: String?): SettingsFragment = SettingsFragment().apply {
            arguments = Bundle().apply {
                putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey)
                putString("module_title", title)
            }
        }
    }
}
