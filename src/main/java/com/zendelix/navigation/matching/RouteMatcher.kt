package com.zendelix.navigation.matching

import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/**
 * Matches positions to a route: the nearest vertex of the route's line and the distances along it.
 */
class RouteMatcher(val route: GeoJsonFeatureCollection) {

    private val points = route.joinedCoordinates()

    /** Metres along the line from its start to each vertex. */
    private val along: List<Double> =
        points.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.runningFold(0.0) { sum, piece -> sum + piece }

    /** The course at the position; null for a route without positions. */
    fun match(location: ApiLocation): RouteCourse? {
        if (points.isEmpty()) return null
        val index = points.indices.minByOrNull { points[it].distanceTo(location) } ?: return null
        val distance = points[index].distanceTo(location).toDouble()
        return RouteCourse(points[index], distance, along[index], along.last() - along[index])
    }
}
