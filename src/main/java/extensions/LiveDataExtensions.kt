package extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Hands the next value (the current one, if set) to the observer, then stops observing. */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            observer.onChanged(value)
        }
    })
}
