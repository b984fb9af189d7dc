/*
 * Clears the SDK cache and the user-map cache, resets repository sync and then requests a forced
 * community sync. The ViewModel runs this inside the SDK utility's block call and sets loading
 * back to false in the async callback.
 */
package app.crop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.UserMapsLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger

/**
 * This is the viewModel used for resetting the cache of the SDK Sync and also the UserMap cache in the app
 */
class CacheResetViewModel(application: Application) : AndroidViewModel(application) {
    private val sdk = OAX(application)
    /**
     * Starts as null, so observers can tell that no reset has run yet apart from a finished one,
     * which is false.
     */
    private val _loading = MutableLiveData<Boolean>(null)
    val loading: LiveData<Boolean> get() = _loading

    fun clearCacheAndSync() {
        _loading.value = true
        sdk.util().block {
            CacheResetter.resetAll(getApplication())
        }.async {
            _loading.value = false
        }
    }

    companion object CacheResetter {
        fun resetAll(application: Application) {
            val sdkSync = RepositoryManager.instance(application)
            val oaxSdk = OAX(application)

            oaxSdk.clearCache()
            UserMapsLiveData.instance(application).clearCache()
            // The sync request comes after the caches and the sync state are reset, so the forced
            // sync starts from the cleared state.
            sdkSync.safeReset()
            sdkSync.requestCommunitySync(SyncTrigger.FORCED)
        }
    }
}
