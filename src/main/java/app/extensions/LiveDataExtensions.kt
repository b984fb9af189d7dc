package app.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Observes the values that are not null; null values are skipped. */
fun <T> LiveData<T?>.observeNonNull(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner) { value -> if (value != null) observer(value) }
}

/** Hands the next value (the current one, if set) to the observer, then stops observing. */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            observer.onChanged(value)
        }
    })
}

/** Observes the values that are not null for as long as the LiveData lives (e.g. from a view model). */
fun <T> LiveData<T?>.observeValue(observer: (T) -> Unit) {
    observeForever { value -> if (value != null) observer(value) }
}
