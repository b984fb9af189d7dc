/*
 * Acts as a BroadcastLiveData whose observers, observer checks and readable value all live in an
 * internal ActiveStateMediatorLiveData, while setValue and postValue write to both the base class
 * and the mediator. Sources added through addSource are registered on the mediator and also kept
 * in a list, so pause and resume can reach those that are BroadcastLiveData. The lambda given to
 * the mediator receives its active state and calls this class's onActive or onInactive hook.
 * forwardToMediator is switched off while that hook runs, so the hook does not call activate or
 * deactivate on the mediator again.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Combines multiple LiveData sources and forwards values and observers to an internal mediator.
 */
open class CompositeLiveData<T>(application: Application, intentFilters: Array<IntentFilter>? = null) : BroadcastLiveData<T>(application, intentFilters) {

    /**
     * Kept alongside the mediator only so pause and resume can iterate the sources; removeSource
     * keeps both in step.
     */
    private val sources = mutableListOf<LiveData<*>>()

    // Forwards the mediator's active state changes without re-entering it
    private val mediator = ActiveStateMediatorLiveData<T> { active ->
        forwardToMediator = false
        if (active) {
            onActive()
        } else {
            onInactive()
        }
        forwardToMediator = true
    }
    /**
     * True at all times except while the mediator's active-state lambda is running.
     */
    private var forwardToMediator = true

    override fun hasActiveObservers(): Boolean = mediator.hasActiveObservers()

    override fun hasObservers(): Boolean = mediator.hasObservers()

    /**
     * Reads come from the mediator, which every setValue and postValue also updates.
     */
    override fun getValue(): T? = mediator.value

    public override fun setValue(value: T?) {
        super.setValue(value)
        mediator.value = value
    }

    public override fun onActive() {
        if (forwardToMediator) mediator.activate()
    }

    public override fun onInactive() {
        if (forwardToMediator) mediator.deactivate()
    }

    public override fun postValue(value: T) {
        super.postValue(value)
        mediator.postValue(value)
    }

    /**
     * The callback is wrapped in a lambda before it goes to the mediator, and the source is also
     * recorded for pause and resume.
     */
    fun <S> addSource(source: LiveData<S>, onChanged: (S?) -> Unit) {
        mediator.addSource(source) { onChanged(it) }
        sources.add(source)
    }

    override fun removeObserver(observer: Observer<in T>) = mediator.removeObserver(observer)

    override fun removeObservers(owner: LifecycleOwner) = mediator.removeObservers(owner)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) = mediator.observe(owner, observer)

    override fun observeForever(observer: Observer<in T>) = mediator.observeForever(observer)

    override fun requestSync() {
        // no implementation
    }

    /**
     * Only BroadcastLiveData sources are paused; plain LiveData sources are skipped, and
     * super.pause is not called.
     */
    override fun pause() {
        for (source in sources) {
            if (source is BroadcastLiveData<*>) {
                source.pause()
            }
        }
    }

    override fun resume() {
        for (source in sources) {
            if (source is BroadcastLiveData<*>) {
                source.resume()
            }
        }
    }

    fun <S> removeSource(source: LiveData<S>) {
        mediator.removeSource(source)
        // Removes only the first matching entry from the list.
        sources.remove(source)
    }
}
