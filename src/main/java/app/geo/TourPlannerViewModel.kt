package app.geo

import androidx.lifecycle.ViewModel
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * The route being planned, shared by the route planner and the main screen.
 */
class TourPlannerViewModel : ViewModel() {

    private val points = mutableListOf<ApiLocation>()

    fun addPoint(location: ApiLocation, @Suppress("UNUSED_PARAMETER") snippet: OoiSnippet? = null) {
        points += location
    }

    /** A planned route exists that the user can still edit, and would lose on leaving. */
    fun canEditTour(): Boolean = points.isNotEmpty()
}
