package app.content

import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The editor of a tour's details. Until the tour editor is part of the app, the tour's details open.
 */
object EditTourFragment {

    /** The screen the editor is opened from. */
    enum class EntryPoint { TOUR_PLANNER }

    @JvmStatic
    fun newInstance(tourId: String, entryPoint: EntryPoint, title: String?): Fragment =
        OoiDetailsFragment.newInstance(tourId, title, OoiType.TOUR, null, null, entryPoint.name)
}
