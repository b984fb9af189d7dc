package com.zendelix.navigation

import android.content.Context
import android.location.Location
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import recording.RecordingManager

/**
 * A recording that can follow a route: each recorded fix is matched to the route, and the route's
 * listeners hear of the course and of a changed or finished route.
 */
class RouteCourseManager(context: Context) : RecordingManager(context) {

    interface Listener {
        fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)
        fun onRouteCourseUpdated(routeCourse: RouteCourse)
    }

    private val routeListeners = mutableListOf<Listener>()
    private var routeMatcher: RouteMatcher? = null

    fun registerListener(listener: Listener) {
        if (listener !in routeListeners) routeListeners.add(listener)
    }

    fun unregisterListener(listener: Listener) {
        routeListeners.remove(listener)
    }

    /** Follows the matcher's route from now on; null follows none. */
    fun setRouteMatcher(matcher: RouteMatcher?) {
        val old = routeMatcher
        routeMatcher = matcher
        if (old?.route != matcher?.route) {
            routeListeners.toList().forEach { it.onRouteChanged(old?.route, matcher?.route, false) }
        }
    }

    override fun onLocation(location: Location) {
        super.onLocation(location)
        val matcher = routeMatcher ?: return
        if (state != State.STARTED) return
        val course = matcher.match(ApiLocation(location.latitude, location.longitude)) ?: return
        routeListeners.toList().forEach { it.onRouteCourseUpdated(course) }
        if (course.distanceToEnd <= DESTINATION_RADIUS && course.distanceToRoute <= DESTINATION_RADIUS) {
            routeMatcher = null
            routeListeners.toList().forEach { it.onRouteChanged(matcher.route, null, true) }
        }
    }

    companion object {
        /** Within this many metres of the route's end the destination counts as reached. */
        const val DESTINATION_RADIUS = 30.0
    }
}
