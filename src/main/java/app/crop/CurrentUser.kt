package app.crop

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.verbose.User
import viewmodels.UserViewModel

/**
 * The logged-in user as the activity knows it.
 */
object CurrentUser {

    /** The user, or null while nobody is logged in; shared by all screens of the activity. */
    @JvmStatic
    fun liveUser(fragment: Fragment): LiveData<User?> =
        ViewModelProvider(fragment.requireActivity()).get(UserViewModel::class.java).getUserLiveData()
}
