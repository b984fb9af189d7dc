package app.livedata

import androidx.lifecycle.MutableLiveData

/**
 * LiveData whose value its owner sets.
 */
open class ObservableLiveData<T> : MutableLiveData<T>()
