package app.content

import android.content.Context
import android.os.Bundle
import tracking.TrackingController

/**
 * The track recorder set to record along a planned tour: the section's screen with the tour and the
 * mode in its arguments.
 */
object TrackRecorderFragment {

    @JvmStatic
    fun newInstance(
        context: Context,
        extras: Bundle?,
        mode: TrackingController.TemplateMode,
        tourId: String,
        discardBackgroundTrack: Boolean,
        requestLocationPermissions: Boolean,
    ) = TrackRecorderModuleFragment.newInstance(context).apply {
        arguments = Bundle(extras ?: Bundle()).apply {
            putString("template_mode", mode.name)
            putString("template_tour_id", tourId)
            putBoolean("discard_background_track", discardBackgroundTrack)
            putBoolean("request_location_permissions", requestLocationPermissions)
        }
    }
}
