package com.zendelix.sdk.objects

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A point on the earth, in degrees, with an altitude in metres when known.
 */
public data class ApiLocation @JvmOverloads constructor(
    val latitude: Double,
    val longitude: Double,
    @JsonIgnore val altitude: Double = Double.NaN
) {

    @JsonCreator
    private constructor(
        @JsonProperty("latitude") latitude: Double,
        @JsonProperty("longitude") longitude: Double,
        @JsonProperty("altitude") altitude: Double?
    ) : this(latitude, longitude, altitude ?: Double.NaN)

    /** Latitude within ±90° and longitude within ±180°. */
    @get:JsonIgnore
    val isValid: Boolean
        get() = latitude in -90.0..90.0 && longitude in -180.0..180.0

    public fun hasAltitude(): Boolean = !altitude.isNaN()

    /** The altitude as written to JSON: left out when unknown. */
    @get:JsonProperty("altitude")
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    private val altitudeOrNull: Double?
        get() = altitude.takeIf { hasAltitude() }

    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var location: ApiLocation) {
        public fun altitude(altitude: Int): Builder = apply { location = location.copy(altitude = altitude.toDouble()) }
        public fun build(): ApiLocation = location
    }

    /** Metres along the great circle to the other point (altitudes are not counted). */
    public fun distanceTo(other: ApiLocation): Float {
        val dLat = Math.toRadians(other.latitude - latitude)
        val dLng = Math.toRadians(other.longitude - longitude)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(latitude)) * cos(Math.toRadians(other.latitude)) * sin(dLng / 2).pow(2)
        return (EARTH_RADIUS * 2 * atan2(sqrt(a), sqrt(1 - a))).toFloat()
    }

    private companion object {
        const val EARTH_RADIUS = 6_371_008.8
    }
}
