package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.ApiLocation

/** The climbs along a line. */
public object AscentDescent {

    /** Metres up and down between consecutive positions that both have an altitude. */
    @JvmStatic
    public fun calculateFor(coordinates: List<ApiLocation>): Pair<Double, Double> {
        var ascent = 0.0
        var descent = 0.0
        coordinates.filter { it.hasAltitude() }.zipWithNext { a, b ->
            if (b.altitude > a.altitude) ascent += b.altitude - a.altitude else descent += a.altitude - b.altitude
        }
        return Pair(ascent, descent)
    }
}
