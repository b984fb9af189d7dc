package app.crop

import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.Image

/** The images of an image picker: the user's own ones chosen by id, or a new one made of a file. */
class ImagePickerViewModel(application: Application) : AndroidViewModel(application) {

    private val repositories = RepositoryManager.instance(application)
    private val selected = MutableLiveData<List<Image>?>()
    private val added = MutableLiveData<Image?>()

    fun selectedImages(): LiveData<List<Image>?> = selected

    fun addedImage(): LiveData<Image?> = added

    /** The logged-in user's images of these ids, in their order. */
    fun selectImages(ids: List<String>) {
        repositories.userProfile.load(UserProfileRepository.userProfileDefaultLocalId())?.async { user ->
            selected.value = ids.mapNotNull { id -> user?.images?.firstOrNull { it.id == id } }
        }
    }

    /** Stores a new image of the file with the user's images. */
    fun addImage(uri: Uri) {
        val image = repositories.images.newItem(Bundle().apply { putString("image_uri", uri.toString()) }) ?: return
        repositories.images.save(image).async { added.value = it }
    }
}
