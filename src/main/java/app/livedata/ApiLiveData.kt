package app.livedata

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX

/** A value that one call of the API server yields: [start] loads it, [release] drops a call still running. */
abstract class ApiLiveData<T>(application: Application) : MutableLiveData<T>() {

    protected val sdk = OAX(application)

    protected abstract fun load()

    fun start() = load()

    fun release() = sdk.cancel()
}
