package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R

/**
 * The settings section: the app's preferences below a toolbar, from the given preference root;
 * the buddy beacon's root shows its own settings.
 */
class SettingsFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence? = super.getModuleTitle() ?: getString(NavigationR.string.menu_settings)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        FrameLayout(container.context).apply { id = com.zendelix.thueringerwald.R.id.settings_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            val rootKey = arguments?.getString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT)
            val buddyBeaconKey = getString(R.string.preference_key_buddy_beacon_screen)
            val preferences = (if (rootKey == buddyBeaconKey) BuddyBeaconSettingsFragment() else SettingsPreferenceFragment()).apply {
                arguments = Bundle().apply { putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey) }
            }
            childFragmentManager.beginTransaction()
                .replace(com.zendelix.thueringerwald.R.id.settings_container, preferences, TAG_PREFERENCES)
                .commitNow()
            if (rootKey == null && resources.getBoolean(R.bool.buddy_beacon__enabled)) {
                preferences.preferenceScreen.addPreference(Preference(requireContext()).apply {
                    key = buddyBeaconKey
                    setTitle(R.string.buddybeacon_settings_title)
                    setOnPreferenceClickListener {
                        contentListener?.openFragment(newInstance(buddyBeaconKey, title.toString()), null)
                        true
                    }
                })
            }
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
