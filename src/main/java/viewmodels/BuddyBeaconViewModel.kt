package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The logged-in user for the buddy beacon settings, loaded from the server and saved back to it;
 * null when it could not be loaded or saved.
 */
class BuddyBeaconViewModel(application: Application) : AndroidViewModel(application) {

    private val user = MutableLiveData<User?>()
    private val profile = RepositoryManager.instance(application).userProfile

    init {
        reload()
    }

    fun getUserData(): LiveData<User?> = user

    fun reload() {
        val request = profile.load(UserProfileRepository.userProfileDefaultLocalId())
        if (request == null) user.value = null else request.async { user.value = it }
    }

    fun updateUser(changed: User) {
        profile.update(changed).async { user.value = it }
    }
}
