package app.repository

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** The category trees of the API server. */
object CategoryRepository {

    /** A tree by the kind of content it sorts. */
    enum class TreeType(val ooiType: OoiType) {
        ROUTING_TOUR_TREE(OoiType.TOUR)
    }
}
