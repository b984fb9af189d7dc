package app.fragments

import android.app.Application

/**
 * Every hook is a no-op, so calls have no effect.
 */
object AnalyticsHooks {
  @JvmStatic
  fun init(application: Application) {
    // no op
  }

  fun setActive(active: Boolean) {
    // no op
  }

  fun trackSignUp(signUpMethod: String) {
  // no op
  }
}
