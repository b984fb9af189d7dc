package recording

import android.content.Context
import com.zendelix.navigation.R

/**
 * Whether this build offers the track recorder.
 */
object TrackRecorderSupport {

    @JvmStatic
    fun isAvailable(context: Context): Boolean = context.resources.getBoolean(R.bool.track_recorder__enabled)
}
