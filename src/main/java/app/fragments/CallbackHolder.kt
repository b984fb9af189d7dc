/*
 * Exposes a shared instance through SingletonHolder; loadName immediately invokes its callback
 * with null.
 */
package app.fragments

import android.content.Context
import app.utils.SingletonHolder

class CallbackHolder(private val context: Context) {
  fun loadName(callback: (String?) -> Unit) {
    callback(null)
  }

  companion object : SingletonHolder<CallbackHolder, Context>(::CallbackHolder)
}
