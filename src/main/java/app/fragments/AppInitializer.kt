/*
 * Startup hook that takes the application and currently does nothing.
 */
package app.fragments

import android.app.Application

object AppInitializer {

    @JvmStatic
    fun init(application: Application) {
        // do nothing
    }
}
