package app.crop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.share.ShareableObject

/** Loads the link under which content is shared. */
class ShareViewModel(application: Application) : AndroidViewModel(application) {

    private val sdk = OAX(application)

    /** The shareable object of the content; null when the server gives none. */
    fun loadShareableObject(id: String): LiveData<ShareableObject?> = MutableLiveData<ShareableObject?>().also { result ->
        sdk.communityX().loadShareableObject(id).async { result.value = it }
    }

    override fun onCleared() {
        sdk.cancel()
    }
}
