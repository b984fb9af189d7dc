package app.livedata

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.MutableLiveData
import app.extensions.registerNotExported
import com.zendelix.sdk.OAX

/**
 * A LiveData of repository content: it loads through [load] when it becomes active, and again on
 * each broadcast of its intent filters (e.g. that the repository changed) while it is active.
 */
abstract class RepositoryLiveData<T>(
    protected val application: Application,
    private vararg val intentFilters: IntentFilter
) : MutableLiveData<T>() {

    protected val sdk: OAX by lazy { OAX(application) }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            load()
        }
    }

    /** Loads the value; the result is set when it arrives. */
    abstract fun load()

    override fun onActive() {
        intentFilters.forEach {
            application.registerNotExported(receiver, it)
        }
        load()
    }

    override fun onInactive() {
        if (intentFilters.isNotEmpty()) application.unregisterReceiver(receiver)
    }
}
