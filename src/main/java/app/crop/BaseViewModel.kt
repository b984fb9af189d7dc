package app.crop

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.getMetrics
import app.extensions.isAllowedToSync
import app.extensions.observeValue
import app.livedata.OoiDetailViewModel
import app.livedata.UserProfileLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.BundleUtils

/**
 * The edit view model of the track editor: one of the user's tracks, saved to their tracks, with
 * the user's profile for the consent settings and the undoing of a crop.
 */
open class BaseViewModel(application: Application) : OoiEditViewModel<Track, Track.Builder>(application) {

    private var detail: OoiDetailViewModel<Track>? = null
    private val user = MutableLiveData<User?>(UserProfileLiveData.instance(application).value)

    /**
     * The model of the track as loaded: the one in the arguments, or else the one of the id in the
     * user's tracks. The edited copy starts as that track; edits change the copy only.
     */
    open fun loadTrack(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiDetailViewModel<Track> =
        model(application, id, initialArgs).also { loaded ->
            fragmentArgs?.let { BundleUtils.getTrack(it, ARG_TRACK) }?.let { loaded.updateValue(it) }
            loaded.observeValue { track -> detail?.takeIf { !it.isUpdatable() }?.updateValue(track) }
        }

    override fun loadOoi(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiDetailViewModel<Track> =
        model(application, id, initialArgs).also {
            detail = it
            loadTrack(application, id, fragmentArgs, initialArgs)
        }

    private fun model(application: Application, id: String?, initialArgs: Bundle?): OoiDetailViewModel<Track> =
        object : OoiDetailViewModel<Track>(application, RepositoryManager.instance(application).tracks, null, id, initialArgs) {
            override fun applyChanges(data: Track, block: OoiDetailedBuilder<*, *>.() -> Unit): Track = data.newBuilder().apply(block).build()
        }

    override fun newBuilder(data: Track): Track.Builder = data.newBuilder()

    /** The user's save makes the recording their track, which is allowed to sync from then on. */
    override fun save() {
        update { isAllowedToSync(true) }
        super.save()
    }

    /** The track as edited so far. */
    fun trackLiveData(): LiveData<Track?> = getData()

    /** The edited track; a value set here replaces it. */
    fun editedTrackLiveData(): MutableLiveData<Track?> = object : MutableLiveData<Track?>() {
        override fun getValue(): Track? = detail?.value

        override fun setValue(value: Track?) {
            value?.let { detail?.updateValue(it) }
        }
    }

    fun getUser(): LiveData<User?> = user

    fun setUser(user: User) {
        this.user.value = user
    }

    /** Sends the user's profile as set last to the API server. */
    fun saveUser() {
        user.value?.let { RepositoryManager.instance(getApplication()).userProfile.update(it).async { } }
    }

    companion object {
        /** The argument that holds the track to edit, as its editor has it. */
        const val ARG_TRACK = "track"
    }

    /** Gives the track its path from before the crop back; the cut times go with the crop. */
    fun undoCropping() {
        update { track ->
            val original = track.path.original ?: return@update null
            val path = TourPath.builder().segments(original.segments).meta(original.meta ?: track.path.meta).build()
            path(path)
            point(path.segments.firstOrNull()?.main?.joinedCoordinates()?.firstOrNull() ?: track.point)
            bbox(path.bbox)
            metrics(path.getMetrics())
        }
    }
}
