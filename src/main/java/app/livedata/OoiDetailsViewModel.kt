package app.livedata

import android.app.Application
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * The content object of the details screen, loaded by id from the user's tracks, tours or images
 * on the device that hold it, else from the public content; null when the server has none of that id.
 */
@Suppress("UNCHECKED_CAST")
class OoiDetailsViewModel(application: Application, id: String) : OoiDetailViewModel<OoiDetailed>(
    application,
    RepositoryManager.instance(application).run { listOf(tracks, tours, images).firstOrNull { it.contains(id) } ?: contents } as Repository<OoiDetailed>,
    null, id, null
) {

    /** The details only show the object; it is not changed here. */
    override fun applyChanges(data: OoiDetailed, block: OoiDetailedBuilder<*, *>.() -> Unit): OoiDetailed = data
}
