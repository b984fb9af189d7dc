/*
 * Builds a preference screen from the app's preference resource and ties entries to actions:
 * opening fragments through the parent fragment's content listener, starting a cache reset on a
 * view model, or starting the database packing service in the foreground. While the fragment is
 * started, a local broadcast receiver follows the packing service's start and finish actions and
 * updates the pack entry. onStart registers that receiver and onStop unregisters it, so the two
 * must stay paired. ViewModelProvider(this) yields one view model per fragment, so the clear-cache
 * click and the loading observer share it.
 */
package com.zendelix.showcase.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import app.content.OfflineModuleFragment
import app.crop.CacheResetViewModel
import com.zendelix.showcase.framework.ContentFragment
import com.zendelix.showcase.offline.OfflineContent
import com.zendelix.showcase.offline.PackDatabaseService
import com.zendelix.thueringerwald.R

/**
 * The app's settings from its preference XML, from the screen of the root key on; a nested screen
 * opens as a settings screen of its own. The storage screen opens the offline maps, clears the
 * caches (busy meanwhile) and packs the map database.
 */
class AppPreferenceFragment : SettingsPreferenceFragment() {

    /**
     * Only STARTED and FINISHED are registered, so anything but FINISHED means packing is running:
     * the entry is disabled and shows a progress summary. FINISHED enables it again and shows
     * done, or the failure text formatted with the error extra when that extra is present.
     */
    private val packReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A screen opened at a nested root may lack the pack entry; then the broadcast changes
            // nothing.
            val pack = preference(R.string.preference_key_pack_database) ?: return
            val finished = intent.action == ACTION_PACK_DATABASE_FINISHED
            val error = intent.getStringExtra("pack_database_error")
            pack.isEnabled = finished
            pack.summary = when {
                !finished -> getString(R.string.cache_setting_progress)
                error == null -> getString(R.string.cache_setting_done)
                else -> getString(R.string.cache_setting_failed, error)
            }
        }
    }

    /**
     * Every lookup goes through preference() and tolerates null, because the screen at rootKey may
     * hold only some of these entries.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.app_preferences, rootKey)
        preference(R.string.preference_key_offline_maps)?.setOnPreferenceClickListener {
            open(OfflineModuleFragment.newInstance(requireContext(), OfflineContent.ContentType.MAP))
        }
        preference(R.string.preference_key_buddy_beacon_screen)?.apply {
            isVisible = resources.getBoolean(R.bool.buddy_beacon__enabled)
            setOnPreferenceClickListener { open(SettingsFragment.newInstance(key, title?.toString())) }
        }
        preference(R.string.preference_key_clear_cache)?.setOnPreferenceClickListener {
            ViewModelProvider(this)[CacheResetViewModel::class.java].clearCacheAndSync()
            true
        }
        preference(R.string.preference_key_pack_database)?.setOnPreferenceClickListener {
            ContextCompat.startForegroundService(requireContext(), Intent(requireContext(), PackDatabaseService::class.java))
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null loading value counts as not loading.
        ViewModelProvider(this)[CacheResetViewModel::class.java].loading.observe(getLifecycleOwner()) { setLoadingState(it == true) }
    }

    override fun onStart() {
        super.onStart()
        // Broadcasts sent while the fragment was stopped are missed, so the enabled state is first
        // taken from the service's running flag.
        preference(R.string.preference_key_pack_database)?.isEnabled = !PackDatabaseService.isRunning()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(packReceiver,
            IntentFilter(ACTION_PACK_DATABASE_STARTED).apply { addAction(ACTION_PACK_DATABASE_FINISHED) })
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(packReceiver)
        super.onStop()
    }

    /**
     * A nested screen opens as a separate settings section rather than replacing this one in
     * place.
     */
    override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
        open(SettingsFragment.newInstance(preferenceScreen.key, preferenceScreen.title?.toString()))
    }

    private fun preference(keyId: Int): Preference? = findPreference(getString(keyId))

    /**
     * Returns true so click listeners can hand back its result; without a ContentFragment parent
     * or its listener, nothing opens.
     */
    private fun open(fragment: ContentFragment): Boolean {
        (parentFragment as? ContentFragment)?.contentListener?.openFragment(fragment, null)
        return true
    }

    private companion object {
        const val ACTION_PACK_DATABASE_STARTED = "com.zendelix.offline.PACK_DATABASE_STARTED"
        const val ACTION_PACK_DATABASE_FINISHED = "com.zendelix.offline.PACK_DATABASE_FINISHED"
    }
}
