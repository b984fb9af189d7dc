package livedata

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * The track being recorded: loaded from the user's tracks by id, or a new one made from the
 * initial arguments ("title", "category_title", "category_id", "allowed_to_sync"). Changes stay in
 * memory until saved.
 */
class TrackLoader(application: Application, private var ooiId: String?, private val initialArgs: Bundle) : BaseLoader<Track>(application) {

    private val repository = RepositoryManager.instance(application).tracks

    /** The state last stored in the repository. */
    private var saved: Track? = null

    override fun load() {
        val id = ooiId
        if (id == null) {
            value = value ?: repository.newItem(initialArgs)
            return
        }
        val request = repository.load(id)
        if (request == null) {
            value = null
            return
        }
        request.async(ResultListener { track ->
            saved = track
            value = track
        })
    }

    /** The id the track is stored under; null before its first save. */
    fun getOoiId(): String? = ooiId

    /** Replaces the track in memory. */
    fun update(track: Track) {
        value = track
    }

    /** Adds the image to the track's images; false without a track. */
    fun addImage(image: Image): Boolean {
        val track = value ?: return false
        update(track.newBuilder().images((track.images ?: emptyList()) + image).build())
        return true
    }

    /** Whether the track in memory differs from the stored one. */
    fun needsSync(): Boolean {
        val track = value ?: return false
        return track != saved
    }

    /**
     * Stores the track when it changed; then, if [triggerSync], sends the user's tracks to the
     * server. Unless [ignoreDatabaseUpdateCallback], the stored track is set as value. The
     * callback runs once the track is stored, or at once when there was nothing to store.
     */
    fun save(triggerSync: Boolean, ignoreDatabaseUpdateCallback: Boolean, callback: (() -> Unit)?) {
        val track = value
        if (track == null || !needsSync()) {
            callback?.invoke()
            return
        }
        repository.save(track).async(ResultListener { stored ->
            if (stored != null) {
                saved = stored
                ooiId = stored.id
                if (!ignoreDatabaseUpdateCallback) value = stored
                if (triggerSync) RepositoryManager.instance(application).requestSync(Repository.Type.TRACKS)
            }
            callback?.invoke()
        })
    }
}
