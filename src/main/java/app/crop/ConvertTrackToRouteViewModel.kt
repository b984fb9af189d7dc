package app.crop

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Tour
import java.util.UUID

/** Turns one of the user's tracks into a new tour (a route) with the track's line and figures. */
class ConvertTrackToRouteViewModel(application: Application) : AndroidViewModel(application) {

    enum class Status { BUSY, DONE }

    /** Where a conversion stands; DONE without a tour when the track could not be loaded. */
    class Conversion(private val status: Status, private val tour: Tour?) {
        fun getStatus(): Status = status
        fun getTour(): Tour? = tour
    }

    private val conversion = MutableLiveData<Conversion?>()

    fun getConversion(): LiveData<Conversion?> = conversion

    fun convert(trackId: String) {
        conversion.value = Conversion(Status.BUSY, null)
        val request = RepositoryManager.instance(getApplication()).tracks.load(trackId)
            ?: return run { conversion.value = Conversion(Status.DONE, null) }
        request.async { track ->
            conversion.value = Conversion(Status.DONE, track?.let {
                Tour(
                    id = UUID.randomUUID().toString(), title = it.title, category = it.category, point = it.point,
                    metrics = it.metrics, path = it.path, geoJson = it.geoJson, texts = it.texts, images = it.images,
                    waypoints = it.waypoints, bbox = it.bbox
                )
            })
        }
    }
}
