package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendelix.showcase.settings.AppVersionState

/**
 * The main screen's state: how this launch relates to the last one.
 */
class MainViewModel : ViewModel() {

    private val launchState = MutableLiveData<AppVersionState>()

    fun getLaunchState(): LiveData<AppVersionState> = launchState

    fun setLaunchState(state: AppVersionState) {
        launchState.value = state
    }
}
