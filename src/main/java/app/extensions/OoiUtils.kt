package app.extensions

import com.zendelix.sdk.objects.geojson.edit.TourPath

/**
 * Lookups in content objects.
 */
object OoiUtils {

    /** The index of the first segment with this id; -1 when there is none. */
    @JvmStatic
    fun indexOfSegment(path: TourPath, id: String): Int = path.segments.indexOfFirst { it.id == id }
}
