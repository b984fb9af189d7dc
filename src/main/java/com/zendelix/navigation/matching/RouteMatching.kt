package com.zendelix.navigation.matching

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.cos

/**
 * Where a position meets a line: the foot of the perpendicular from it on the nearest piece of the line.
 */
object RouteMatching {

    /** [index] is the start of the line piece (its end is index + 1); [location] lies on that piece. */
    class PlumbLocation(val index: Int, val location: LatLng)

    /**
     * The foot on the piece nearest to the point, clamped to the piece's ends; of equally near pieces the first.
     * Null for fewer than two coordinates.
     */
    @JvmStatic
    fun calculatePlumb(coordinates: List<ApiLocation>, point: ApiLocation): PlumbLocation? {
        if (coordinates.size < 2) return null
        // A plane around the point: metres east and north are proportional to these
        val east = cos(Math.toRadians(point.latitude))
        var best: PlumbLocation? = null
        var bestDistance = Double.MAX_VALUE
        for (i in 0 until coordinates.size - 1) {
            val a = coordinates[i]
            val b = coordinates[i + 1]
            val ax = (a.longitude - point.longitude) * east
            val ay = a.latitude - point.latitude
            val dx = (b.longitude - a.longitude) * east
            val dy = b.latitude - a.latitude
            val squared = dx * dx + dy * dy
            val t = if (squared == 0.0) 0.0 else (-(ax * dx + ay * dy) / squared).coerceIn(0.0, 1.0)
            val fx = ax + t * dx
            val fy = ay + t * dy
            val distance = fx * fx + fy * fy
            if (distance < bestDistance) {
                bestDistance = distance
                best = PlumbLocation(i, LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude)))
            }
        }
        return best
    }
}
