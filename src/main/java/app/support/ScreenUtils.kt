/*
 * Answers questions about the window and screen from the current resource configuration.
 */
package app.support

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

/** The screen's and the window's size and shape. */
object ScreenUtils {

    @JvmStatic
    fun isSplitScreen(activity: Activity): Boolean = activity.isInMultiWindowMode

    /** The app window's width in pixels. */
    @JvmStatic
    fun getWindowWidth(context: Context): Int =
        (context.resources.configuration.screenWidthDp * context.resources.displayMetrics.density).toInt()

    /**
     * Uses the shorter screen side, so the answer stays the same in either orientation: 800 dp
     * passes, 411 dp does not.
     */
    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isLandscape(activity: Activity): Boolean = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
