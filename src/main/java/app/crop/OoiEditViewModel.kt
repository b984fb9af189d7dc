package app.crop

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.livedata.OoiDetailViewModel
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * The edit view model of an editor: the object as an [OoiDetailViewModel] holds it, changed
 * through the object's builder and saved to that model's repository.
 */
abstract class OoiEditViewModel<T : OoiDetailed, B : OoiDetailedBuilder<T, B>>(application: Application) :
    AndroidViewModel(application), Navigator<T, B> {

    private var detail: OoiDetailViewModel<T>? = null
    private val data = MediatorLiveData<T?>()
    private val events = MutableLiveData<Navigator.NavigationEvent?>()
    private var saved: T? = null

    /** The model of the object of the id; it may hold the object of [fragmentArgs] already. */
    protected abstract fun loadOoi(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiDetailViewModel<T>

    protected abstract fun newBuilder(data: T): B

    override fun load(id: String?, args: Bundle?) {
        if (detail != null) return
        val detail = loadOoi(getApplication(), id, args, null).also { detail = it }
        data.addSource(detail) { value ->
            if (saved == null) saved = value
            data.value = value
        }
    }

    override fun getData(): LiveData<T?> = data

    override fun update(block: B.(T) -> Any?) {
        val current = detail?.value ?: return
        detail?.updateValue(newBuilder(current).apply { block(current) }.build())
    }

    override fun addImage(image: Image) {
        detail?.addImage(image)
    }

    /** A new image of the file (not yet in the gallery); null while there is no object. */
    fun importImage(uri: String, callback: (Image?) -> Unit) {
        callback(detail?.createImage(uri))
    }

    override fun hasChanges(): Boolean = detail?.value != saved

    override fun save() {
        detail?.save()
        saved = detail?.value
    }

    override fun reset() {
        saved?.let { detail?.updateValue(it) }
    }

    override fun delete() {
        detail?.apply {
            value = null
            save()
        }
        navigate(Navigator.NavigationEvent.CLOSE_DELETED)
    }

    override fun navigate(event: Navigator.NavigationEvent) {
        events.value = event
        events.value = null
    }

    override fun navigationEvents(): LiveData<Navigator.NavigationEvent?> = events
}
