package app.livedata

import android.app.Application
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * The content object of the details screen, loaded by id from the public content; null when the
 * server has none of that id.
 */
class OoiDetailsViewModel(application: Application, id: String) :
    OoiDetailViewModel<OoiDetailed>(application, RepositoryManager.instance(application).contents, null, id, null) {

    /** The details only show the object; it is not changed here. */
    override fun applyChanges(data: OoiDetailed, block: OoiDetailedBuilder<*, *>.() -> Unit): OoiDetailed = data
}
