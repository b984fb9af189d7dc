package com.zendelix.navigation.matching

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.cos

/**
 * Where a position meets a line: the foot of the perpendicular from it on the line's nearest piece.
 */
object RouteMatching {

    /** [index] is the start of the piece (its end is index + 1); [location] lies on it. */
    class PlumbLocation(val index: Int, val location: LatLng)

    /** The foot on the nearest piece (the first of equally near ones), at most its ends; null for fewer than two positions. */
    @JvmStatic
    fun calculatePlumb(coordinates: List<ApiLocation>, point: ApiLocation): PlumbLocation? {
        // In a plane around the point, a degree of longitude is this much shorter than one of latitude
        val east = cos(Math.toRadians(point.latitude))
        return coordinates.zipWithNext().withIndex().map { (i, piece) ->
            val (a, b) = piece
            val ax = (a.longitude - point.longitude) * east
            val ay = a.latitude - point.latitude
            val dx = (b.longitude - a.longitude) * east
            val dy = b.latitude - a.latitude
            val squared = dx * dx + dy * dy
            val t = if (squared == 0.0) 0.0 else (-(ax * dx + ay * dy) / squared).coerceIn(0.0, 1.0)
            Pair((ax + t * dx) * (ax + t * dx) + (ay + t * dy) * (ay + t * dy),
                PlumbLocation(i, LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude))))
        }.minByOrNull { it.first }?.second
    }
}
