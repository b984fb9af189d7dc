package app.content

import android.content.Context
import android.os.Bundle
import tracking.TrackingController

/**
 * The track recorder set to record along a planned tour: the track recorder section's screen with
 * the tour and the mode in its arguments.
 */
object TrackRecorderFragment {

    const val ARG_TEMPLATE_MODE = "template_mode"
    const val ARG_TEMPLATE_TOUR_ID = "template_tour_id"
    const val ARG_DISCARD_BACKGROUND_TRACK = "discard_background_track"
    const val ARG_REQUEST_LOCATION_PERMISSIONS = "request_location_permissions"

    @JvmStatic
    fun newInstance(
        context: Context,
        extras: Bundle?,
        mode: TrackingController.TemplateMode,
        tourId: String,
        discardBackgroundTrack: Boolean,
        requestLocationPermissions: Boolean,
    ): TrackRecorderModuleFragment = TrackRecorderModuleFragment.newInstance(context).apply {
        arguments = Bundle(extras ?: Bundle()).apply {
            putString(ARG_TEMPLATE_MODE, mode.name)
            putString(ARG_TEMPLATE_TOUR_ID, tourId)
            putBoolean(ARG_DISCARD_BACKGROUND_TRACK, discardBackgroundTrack)
            putBoolean(ARG_REQUEST_LOCATION_PERMISSIONS, requestLocationPermissions)
        }
    }
}
