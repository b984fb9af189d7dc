package yc

import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Poi

/** Helpers for content objects. */
object OoiDetailedUtils {

    /** The radius (m) of a place's area; NaN when it has none or is no place. */
    @JvmStatic
    fun getRadius(ooi: OoiDetailed): Double = (ooi as? Poi)?.radius ?: Double.NaN
}
