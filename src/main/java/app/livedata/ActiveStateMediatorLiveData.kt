package app.livedata

import androidx.lifecycle.MediatorLiveData

/**
 * A MediatorLiveData that reports when it becomes active or inactive, and that its owner can make
 * observe its sources without observers of its own (activate) and stop that again (deactivate).
 */
class ActiveStateMediatorLiveData<T>(private val onActiveChanged: (Boolean) -> Unit) : MediatorLiveData<T>() {

    override fun onActive() {
        super.onActive()
        onActiveChanged(true)
    }

    override fun onInactive() {
        super.onInactive()
        onActiveChanged(false)
    }

    fun activate() {
        super.onActive()
    }

    /** Stops observing the sources unless observers of its own keep it active. */
    fun deactivate() {
        if (!hasActiveObservers()) super.onInactive()
    }
}
