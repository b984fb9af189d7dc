package app.livedata

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.extensions.registerNotExported
import com.zendelix.sdk.OAX

/**
 * A LiveData that holds one object and loads it through [load]: at once when it becomes active
 * with nothing loaded yet, and again on each broadcast of its intent filters while it is active.
 * It remembers the value before the latest change in [previousValue].
 */
abstract class BaseDetailViewModel<T>(
    val application: Application,
    private val intentFilters: Array<out IntentFilter>?
) : MutableLiveData<T?>() {

    private val oa: OAX by lazy { OAX(application) }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            load()
        }
    }

    private var holdsValue = false

    /** The value before the latest change; null before the second one. */
    var previousValue: T? = null
        private set

    /**
     * Whether the value shows a local copy only: an object of another system is then loaded as it
     * is instead of prepared for an edit.
     */
    open val isLocal: Boolean = false

    /** Loads the value; the result is set when it arrives. */
    abstract fun load()

    fun getSdk(): OAX = oa

    /** Whether a value was set (by a load or a change) since the start or the last [clear]. */
    fun isUpdatable(): Boolean = holdsValue

    override fun setValue(value: T?) {
        previousValue = this.value
        holdsValue = true
        super.setValue(value)
    }

    /** Sets the changed value, from any thread. */
    fun updateValue(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)
    }

    /** Forgets the value: the next [load] starts anew. */
    fun clear() {
        setValue(null)
        previousValue = null
        holdsValue = false
    }

    /** Stops the requests still running. */
    open fun onCleared() {
        oa.cancel()
    }

    override fun onActive() {
        intentFilters?.forEach {
            application.registerNotExported(receiver, it)
        }
        if (!holdsValue) load()
    }

    override fun onInactive() {
        if (!intentFilters.isNullOrEmpty()) application.unregisterReceiver(receiver)
    }
}
