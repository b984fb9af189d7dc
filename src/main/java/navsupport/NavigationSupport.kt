package navsupport

import android.content.Context
import recording.TrackRecorderSupport

/**
 * Whether the app navigates along a planned tour: the track recorder does, where the build offers it.
 */
object NavigationSupport {

    @JvmStatic
    fun isEnabled(context: Context): Boolean = TrackRecorderSupport.isAvailable(context)
}
