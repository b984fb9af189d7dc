package app.measurement

import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.abs
import kotlin.math.sin

/**
 * Measurements on the earth's surface.
 */
object GeoMeasurement {

    private const val EARTH_RADIUS = 6_371_008.8

    /** The area (m²) inside a closed ring of points, on a spherical earth. */
    @JvmStatic
    fun area(polygon: List<ApiLocation>): Double {
        var sum = 0.0
        for (i in 0 until polygon.size - 1) {
            val a = polygon[i]
            val b = polygon[i + 1]
            sum += Math.toRadians(b.longitude - a.longitude) *
                (2 + sin(Math.toRadians(a.latitude)) + sin(Math.toRadians(b.latitude)))
        }
        return abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2)
    }
}
