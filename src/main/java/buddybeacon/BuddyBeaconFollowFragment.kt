/*
 * Shows a buddy's last sent position as one line of text, read from a BuddyBeaconLiveData made
 * from the beacon and buddy ids in the arguments. The text observes the data for the view's
 * lifetime, while onStart and onStop start and stop the data, with a sync asked for on each start.
 */
package buddybeacon

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.livedata.BuddyBeaconLiveData
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

/**
 * Follows a buddy's beacon: the last position the buddy sent, updated while the screen shows.
 */
class BuddyBeaconFollowFragment : ModuleFragment() {

    private lateinit var beacon: BuddyBeaconLiveData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        // Both ids must be in the arguments, as newInstance puts them; a missing one throws here.
        beacon = BuddyBeaconLiveData(requireContext().applicationContext as Application, arguments.getString(ARG_BEACON_ID)!!, arguments.getString(ARG_BUDDY_ID)!!)
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.buddybeacon_follow_none)).also { text ->
            beacon.observe(viewLifecycleOwner) { message -> show(text, message) }
        }

    private fun show(text: TextView, message: BuddyBeaconMessage?) {
        val point = message?.point
        // No message, or one without a point, shows the "none" text; otherwise latitude, longitude
        // and timestamp fill the format, with an absent timestamp as empty.
        text.text = if (point == null) getString(R.string.buddybeacon_follow_none)
        else getString(R.string.buddybeacon_follow_position, point.latitude, point.longitude, message.timestamp.orEmpty())
    }

    override fun onStart() {
        super.onStart()
        beacon.start()
        beacon.requestSync()
    }

    override fun onStop() {
        // Stopped before super.onStop, the reverse of the order in onStart.
        beacon.stop()
        super.onStop()
    }

    companion object {
        private const val ARG_BEACON_ID = "beacon_id"
        private const val ARG_BUDDY_ID = "buddy_id"

        @JvmStatic
        fun newInstance(title: String, beaconId: String, buddyId: String): BuddyBeaconFollowFragment = BuddyBeaconFollowFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putString(ARG_BEACON_ID, beaconId)
                putString(ARG_BUDDY_ID, buddyId)
            }
        }
    }
}
