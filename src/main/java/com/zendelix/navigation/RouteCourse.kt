package com.zendelix.navigation

import com.zendelix.sdk.objects.ApiLocation

/**
 * Where the recording stands on the route: the nearest route point, the distance to it, and the
 * distances along the route from its start and to its end (m).
 */
data class RouteCourse(
    val nearestPoint: ApiLocation,
    val distanceToRoute: Double,
    val distanceFromStart: Double,
    val distanceToEnd: Double
)
