/*
 * Holds the signed-in user's profile as observable data. It is loaded once at creation and again
 * whenever the credentials preference changes. The preference listener is registered in init and
 * removed in onCleared, so reloads stop once the view model is cleared.
 */
package viewmodels

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The logged-in user, or null while nobody is logged in. Loaded again whenever the stored
 * credentials change (login, logout).
 */
class UserViewModel(application: Application) : AndroidViewModel(application) {

    private val user = MutableLiveData<User?>()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(application)
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, so a listener
     * that nothing else references could be collected and stop firing. Changes to any other key
     * are ignored.
     */
    private val credentialsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == OABase.PREFERENCE_CREDENTIALS) load()
    }

    init {
        preferences.registerOnSharedPreferenceChangeListener(credentialsListener)
        load()
    }

    fun getUserLiveData(): LiveData<User?> = user

    private fun load() {
        val request = RepositoryManager.instance(getApplication()).userProfile
            .load(UserProfileRepository.userProfileDefaultLocalId())
        // With no request the user becomes null at once. Otherwise the previous value stays
        // visible until the async callback delivers the new one.
        if (request == null) {
            user.value = null
        } else {
            request.async { user.value = it }
        }
    }

    override fun onCleared() {
        preferences.unregisterOnSharedPreferenceChangeListener(credentialsListener)
    }
}
