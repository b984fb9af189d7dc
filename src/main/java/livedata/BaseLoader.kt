package livedata

import android.app.Application
import androidx.lifecycle.LiveData
import com.zendelix.sdk.OAX

/**
 * A LiveData that loads its value through the SDK: start() loads, load() loads again, stop()
 * cancels what is still loading.
 */
abstract class BaseLoader<T>(val application: Application) : LiveData<T>() {

    /** The SDK entry point of this loader's requests. */
    val oa: OAX = OAX(application)

    private var started = false

    /** Loads the value; the result is set as value when it arrives. */
    abstract fun load()

    /** Loads once; later calls do nothing until stop(). */
    fun start() {
        if (started) return
        started = true
        load()
    }

    /** Cancels the requests still running; their results are not set. */
    fun stop() {
        started = false
        oa.cancel()
    }

    public override fun setValue(value: T?) {
        super.setValue(value)
    }

    public override fun postValue(value: T?) {
        super.postValue(value)
    }
}
