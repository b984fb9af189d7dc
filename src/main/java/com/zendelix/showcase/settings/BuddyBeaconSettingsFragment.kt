/*
 * Builds the Buddy Beacon settings screen on top of SettingsPreferenceFragment from two sources. A
 * sending-interval list is added once when the fragment is created and reads and writes
 * BuddyBeaconPreferences locally. A location-history list is rebuilt each time the view model
 * delivers user data, and its changes go back through the view model as an updated copy of that
 * user. The screen stays in its loading state until the first non-null user arrives, while a null
 * user turns the loading view into an error with a reload action.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.text.LocalizedText
import beacon.BuddyBeaconPreferences
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.BuddyBeacon
import com.zendelix.sdk.objects.ooi.BuddyBeacon.LocationHistory
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.views.LoadingStateView.State
import viewmodels.BuddyBeaconViewModel

class BuddyBeaconSettingsFragment : SettingsPreferenceFragment(), Observer<User?> {

    private lateinit var viewModel: BuddyBeaconViewModel
    private var user: User? = null
    private var historyPreference: ListPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[BuddyBeaconViewModel::class.java]
        // Once per fragment: the preference screen outlives a recreated view.
        setupSendingIntervalPreference()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setLoadingState(true)
        // Observes through the base class's view-bound owner, so the observation ends when the
        // view is destroyed and is registered again for the next view.
        viewModel.getUserData().observe(getLifecycleOwner(), this)
    }

    private fun setupSendingIntervalPreference() {
        val listPreference = ListPreference(requireContext())
        listPreference.key = getString(R.string.preference_key_buddy_beacon_sending_interval)
        preferenceScreen.addPreference(listPreference)
        listPreference.setIconSpaceReserved(true)
        listPreference.title = getString(R.string.buddybeacon_settings_send)
        listPreference.dialogTitle = getString(R.string.buddybeacon_settings_send)

        val featureFlags = OAApplication.getFeatureFlags(listPreference.context)

        // Intervals below one minute are only offered when enabled by the feature flags
        listPreference.entries = resources
            .getStringArray(R.array.preference_buddy_beacon_sending_interval_values)
            .mapNotNull {
                // Array values are seconds: when second intervals are not allowed, which includes
                // null feature flags, a value of 30 is dropped, while 120 becomes the minute
                // plural for 2 (120 / 60).
                if (it.toInt() < 60) {
                    if (featureFlags?.allowsSecondIntervals() == true) {
                        LocalizedText.plural(requireContext(), R.plurals.second_quantity, it.toInt()).text()
                    } else {
                        null
                    }
                } else {
                    LocalizedText.plural(requireContext(), R.plurals.minute_quantity, it.toInt() / 60).text()
                }
            }
            .toTypedArray()

        listPreference.entryValues = resources
            .getStringArray(R.array.preference_buddy_beacon_sending_interval_values)
            .mapNotNull {
                // Filtered by the same rule as the entries, so each label stays at the same index
                // as its value.
                if (featureFlags?.allowsSecondIntervals() == true || (it.toInt() >= 60)) {
                    it
                } else {
                    null
                }
            }
            .toTypedArray()

        val value = BuddyBeaconPreferences(listPreference.context).getSendingInterval()
        listPreference.value =
            value ?: resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)[1]
        listPreference.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        listPreference.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _: Preference, newValue ->
                BuddyBeaconPreferences(listPreference.context).saveSendingInterval(newValue.toString())
                true
            }
    }

    override fun onChanged(user: User?) {
        if (user != null) {
            setLoadingState(false)
            this.user = user
            // Removing the previous history list before adding a new one keeps a single copy on
            // screen, built from the latest account settings.
            historyPreference?.let {
                preferenceScreen.removePreference(it)
                historyPreference = null
            }
            addLocationHistoryPreference(requireContext(), this.user?.accountSettings)
        } else {
            getLoadingView()?.let {
                it.setState(State.ERRONEOUS)
                it.setMessage(getString(R.string.action_try_reload))
                // Reload asks the view model to fetch again; a later non-null user goes through
                // the branch above and sets the loading view back to idle.
                it.setOnReloadClickListener { _: View? -> viewModel.reload() }
            }
        }
    }

    private fun addLocationHistoryPreference(context: Context, settings: AccountSettings?) {
        // Without account settings or a beacon object, no history list is added and
        // historyPreference stays null.
        if (settings == null) return
        val buddyBeacon: BuddyBeacon = settings.buddyBeacon ?: return
        val listPreference = ListPreference(context)
        historyPreference = listPreference
        preferenceScreen.addPreference(listPreference)
        listPreference.key = "LocationHistory"
        listPreference.title = getString(R.string.buddybeacon_privacy_heading)
        listPreference.dialogTitle = getString(R.string.buddybeacon_privacy_heading)
        // Entries and entryValues both follow LocationHistory.values() order, so each label lines
        // up with its raw value; the exhaustive when needs a branch for any new constant.
        listPreference.entries = LocationHistory.values().map {
            val id = when (it) {
                LocationHistory.ALWAYS_VISIBLE -> R.string.buddybeacon_privacy_always
                LocationHistory.NEVER_VISIBLE -> R.string.buddybeacon_privacy_never
                LocationHistory.VISIBLE_WHILST_SENDING -> R.string.buddybeacon_privacy_when_sending
            }
            getString(id)
        }.toTypedArray()
        listPreference.entryValues = LocationHistory.values().map { it.mRawValue }.toTypedArray()
        listPreference.value =
            buddyBeacon.locationHistory?.mRawValue ?: LocationHistory.VISIBLE_WHILST_SENDING.mRawValue
        listPreference.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        historyPreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { _: Preference, newValue ->
                val history = LocationHistory.values().firstOrNull { it.mRawValue == newValue }
                val updatedBeacon = buddyBeacon.newBuilder().locationHistory(history).build()
                // Rebuilds the user held by the fragment, replacing only the beacon inside the
                // account settings captured when the list was added; if no user is held, nothing
                // is sent.
                val user = this.user?.newBuilder()
                    ?.accountSettings(settings.newBuilder().buddyBeacon(updatedBeacon).build())
                    ?.build()
                user?.let { viewModel.updateUser(it) }
                // Accepting lets the list show the new choice; any user the view model emits
                // afterwards rebuilds the list from its data.
                true
            }
    }
}
