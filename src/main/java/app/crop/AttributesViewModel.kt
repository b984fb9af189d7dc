package app.crop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.ResolvableView

/** What the editors offer for a category, from the API server: its editor parts and its attribute groups. */
class AttributesViewModel(application: Application) : AndroidViewModel(application) {

    private val sdk = OAX(application)

    /** Empty when the server has none or cannot be reached. */
    fun loadResolvableViews(categoryId: String): LiveData<List<ResolvableView>> = load(sdk.platformData().loadResolvableViews(categoryId))

    fun loadAttributeGroups(categoryId: String): LiveData<List<TagGroup>> = load(sdk.platformData().loadTagGroups(categoryId))

    private fun <T> load(request: BaseRequest<List<T>>): LiveData<List<T>> =
        MutableLiveData<List<T>>().also { result -> request.async { result.value = it.orEmpty() } }

    override fun onCleared() {
        sdk.cancel()
    }
}
