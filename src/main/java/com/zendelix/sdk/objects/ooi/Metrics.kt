package com.zendelix.sdk.objects.ooi

/**
 * The measures of a tour or track: length in metres, durations in minutes, elevations in metres,
 * speeds in km/h.
 */
public data class Metrics(
    val length: Int = 0,
    val duration: Duration? = null,
    val distance: Distance? = null,
    val elevation: Elevation? = null,
    val speed: Speed? = null
)

public data class Duration(val moving: Int? = null, val minimal: Int? = null)

public data class Distance(val total: Double? = null)

public data class Elevation(
    val ascent: Int? = null,
    val descent: Int? = null,
    val minAltitude: Int? = null,
    val maxAltitude: Int? = null
)

public data class Speed(val average: Double? = null, val max: Double? = null)
