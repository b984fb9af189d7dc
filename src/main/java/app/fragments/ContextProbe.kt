/*
 * Shared instance built through SingletonHolder with a private constructor; loadInitialValue
 * reports null to its listener immediately, and reset does nothing.
 */
package app.fragments

import android.content.Context
import com.zendelix.sdk.ResultListener
import app.utils.SingletonHolder

class ContextProbe private constructor(private val context: Context) {
  fun loadInitialValue(listener: ResultListener<String?>) {
    listener.onResult(null)
  }

  fun reset() {}

  companion object : SingletonHolder<ContextProbe, Context>(::ContextProbe) {
    /**
     * Returns false for any context without creating an instance.
     */
    @JvmStatic
    fun isSupported(context: Context): Boolean {
      return false
    }
  }
}
