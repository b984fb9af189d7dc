package com.zendelix.sdk.objects

/**
 * A point on the earth, in degrees.
 */
public data class ApiLocation(val latitude: Double, val longitude: Double) {

    /** Latitude within ±90° and longitude within ±180°. */
    val isValid: Boolean
        get() = latitude in -90.0..90.0 && longitude in -180.0..180.0
}
