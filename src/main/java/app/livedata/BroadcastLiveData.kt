package app.livedata

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX

/**
 * A LiveData that works between start() and stop(): it is active then even without observers,
 * and it hears the broadcasts of its intent filters (e.g. that the data changed) and asks for
 * fresh data through requestSync(). pause() and resume() let the owner hold back and continue
 * its work.
 */
abstract class BroadcastLiveData<T>(
    protected val application: Application,
    private val intentFilters: Array<IntentFilter>?
) : MutableLiveData<T>() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@BroadcastLiveData.onReceive(intent)
        }
    }
    private var started = false

    protected val sdk: OAX by lazy { OAX(application) }

    /** The SDK entry point of this LiveData's requests; its cancel() stops them all. */
    fun api(): OAX = sdk

    fun context(): Context = application

    /** Asks for fresh data. */
    abstract fun requestSync()

    /** A broadcast of the intent filters arrived: by default it asks for fresh data. */
    open fun onReceive(intent: Intent) {
        requestSync()
    }

    open fun pause() {}

    open fun resume() {}

    fun start() {
        if (started) return
        started = true
        intentFilters?.forEach { application.registerReceiver(receiver, it) }
        onActive()
    }

    fun stop() {
        if (!started) return
        started = false
        if (!intentFilters.isNullOrEmpty()) application.unregisterReceiver(receiver)
        onInactive()
    }
}
