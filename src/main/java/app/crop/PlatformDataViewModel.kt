/*
 * Provides four lazily created LiveData lists of platform data: poles, mountings, footings and
 * reachabilities. Each list is backed by its own ApiLiveData loader that fetches through the SDK.
 * A getter creates and starts its loader on the first call and returns the same instance
 * afterwards. onCleared releases whichever loaders exist, and clearAll does the same and then
 * drops them so that later getters load again.
 */
package app.crop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.ApiLiveData
import com.zendelix.sdk.objects.platformdata.PlatformDataObject

class PlatformDataViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null until the matching getter is first called, and null again after clearAll.
     */
    private var polesLiveData: ApiLiveData<List<PlatformDataObject>>? = null
    private var mountingsLiveData: ApiLiveData<List<PlatformDataObject>>? = null
    private var footingsLiveData: ApiLiveData<List<PlatformDataObject>>? = null
    private var reachabilitiesLiveData: ApiLiveData<List<PlatformDataObject>>? = null

    fun getPoles(): LiveData<List<PlatformDataObject>> {
        // Only the first call builds and starts a loader; later calls return the same instance
        // without starting it again.
        if (polesLiveData == null) {
            val polesLiveData = PolesLoader(getApplication())
            polesLiveData.start()
            this.polesLiveData = polesLiveData
        }
        // The field is a var, so the compiler cannot smart-cast it; the explicit cast yields the
        // non-null type, since the branch above has just assigned it.
        return polesLiveData as LiveData<List<PlatformDataObject>>
    }

    fun getMountings(): LiveData<List<PlatformDataObject>> {
        if (mountingsLiveData == null) {
            val mountingsLiveData = MountingsLoader(getApplication())
            mountingsLiveData.start()
            this.mountingsLiveData = mountingsLiveData
        }
        return mountingsLiveData as LiveData<List<PlatformDataObject>>
    }

    fun getFootings(): LiveData<List<PlatformDataObject>> {
        if (footingsLiveData == null) {
            val footingsLiveData = FootingsLoader(getApplication())
            footingsLiveData.start()
            this.footingsLiveData = footingsLiveData
        }
        return footingsLiveData as LiveData<List<PlatformDataObject>>
    }

    fun getReachabilities(): LiveData<List<PlatformDataObject>> {
        if (reachabilitiesLiveData == null) {
            val reachabilitiesLiveData = ReachabilitiesLoader(getApplication())
            reachabilitiesLiveData.start()
            this.reachabilitiesLiveData = reachabilitiesLiveData
        }

        return reachabilitiesLiveData as LiveData<List<PlatformDataObject>>
    }

    /**
     * Releasing and dropping the loaders makes the next getter call create and start a fresh
     * loader, which loads again.
     */
    fun clearAll() {
        // Releasing has to happen before the fields are nulled, because once a field is null its
        // loader can no longer be reached.
        onCleared()
        polesLiveData = null
        mountingsLiveData = null
        footingsLiveData = null
        reachabilitiesLiveData = null
    }

    override fun onCleared() {
        super.onCleared()

        // The ?. skips loaders whose getter was never called or that clearAll has already dropped.
        polesLiveData?.release()
        mountingsLiveData?.release()
        footingsLiveData?.release()
        reachabilitiesLiveData?.release()
    }

    class PolesLoader(application: Application) :
        ApiLiveData<List<PlatformDataObject>>(application) {
        override fun load() {
            // The sdk comes from ApiLiveData; the list becomes the value when the async call
            // completes, and the four loaders differ only in which platformData call they make.
            sdk.platformData().loadPoles().async {
                value = it
            }
        }
    }

    class MountingsLoader(application: Application) :
        ApiLiveData<List<PlatformDataObject>>(application) {
        override fun load() {
            sdk.platformData().loadMountings().async {
                value = it
            }
        }
    }

    class FootingsLoader(application: Application) :
        ApiLiveData<List<PlatformDataObject>>(application) {
        override fun load() {
            sdk.platformData().loadFootings().async {
                value = it
            }
        }
    }

    class ReachabilitiesLoader(application: Application) :
        ApiLiveData<List<PlatformDataObject>>(application) {
        override fun load() {
            sdk.platformData().loadReachabilities().async {
                value = it
            }
        }
    }
}
