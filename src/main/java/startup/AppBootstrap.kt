package startup

import android.content.Context
import app.fragments.AnalyticsEvents

/**
 * Starts what runs once per launch of the main screen.
 */
object AppBootstrap {

    @JvmStatic
    fun start(context: Context) {
        AnalyticsEvents.onAppStart()
        AnalyticsEvents.trackSessionStart()
    }
}
