package app.crop

import android.app.Application
import android.os.Bundle
import app.livedata.OoiDetailViewModel
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.BundleUtils

/** The edit view model of the tour editor: one of the user's tours, saved to their tours. */
class TourEditViewModel(application: Application) : OoiEditViewModel<Tour, Tour.Builder>(application) {

    override fun loadOoi(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiDetailViewModel<Tour> =
        object : OoiDetailViewModel<Tour>(application, RepositoryManager.instance(application).tours, null, id, initialArgs) {
            override fun applyChanges(data: Tour, block: OoiDetailedBuilder<*, *>.() -> Unit): Tour = data.newBuilder().apply(block).build()
        }.also { detail -> fragmentArgs?.let { BundleUtils.getTour(it, ARG_TOUR) }?.let { detail.updateValue(it) } }

    override fun newBuilder(data: Tour): Tour.Builder = data.newBuilder()

    companion object {
        /** The argument that holds the tour to edit. */
        const val ARG_TOUR = "tour"
    }
}
