package com.zendelix.sdk.objects

import kotlin.math.cos

/**
 * An area between a south-west and a north-east corner.
 */
public data class BoundingBox(val southWest: ApiLocation, val northEast: ApiLocation) {

    /** Both corners are valid and the south-west one is not north of the north-east one. */
    val isValid: Boolean
        get() = southWest.isValid && northEast.isValid && southWest.latitude <= northEast.latitude

    /** The area that both boxes cover; null when they do not overlap. */
    public fun intersect(other: BoundingBox): BoundingBox? {
        val south = maxOf(southWest.latitude, other.southWest.latitude)
        val west = maxOf(southWest.longitude, other.southWest.longitude)
        val north = minOf(northEast.latitude, other.northEast.latitude)
        val east = minOf(northEast.longitude, other.northEast.longitude)
        return if (south < north && west < east) BoundingBox(ApiLocation(south, west), ApiLocation(north, east)) else null
    }

    /** The point halfway between the corners. */
    val center: ApiLocation
        get() = ApiLocation((southWest.latitude + northEast.latitude) / 2, (southWest.longitude + northEast.longitude) / 2)

    public class Builder {
        private var southWest: ApiLocation? = null
        private var northEast: ApiLocation? = null

        public fun southWest(southWest: ApiLocation): Builder = apply { this.southWest = southWest }

        public fun northEast(northEast: ApiLocation): Builder = apply { this.northEast = northEast }

        /** The smallest box around the points; no points leave the corners unset. */
        public fun points(points: List<ApiLocation>): Builder = apply {
            if (points.isNotEmpty()) {
                southWest = ApiLocation(points.minOf { it.latitude }, points.minOf { it.longitude })
                northEast = ApiLocation(points.maxOf { it.latitude }, points.maxOf { it.longitude })
            }
        }

        /** Widens the box by [metres] on every side. */
        public fun padding(metres: Int): Builder = apply {
            val southWest = southWest ?: return@apply
            val northEast = northEast ?: return@apply
            val latitude = metres / METRES_PER_DEGREE
            val longitude = metres / (METRES_PER_DEGREE * cos(Math.toRadians((southWest.latitude + northEast.latitude) / 2)))
            this.southWest = ApiLocation(southWest.latitude - latitude, southWest.longitude - longitude)
            this.northEast = ApiLocation(northEast.latitude + latitude, northEast.longitude + longitude)
        }

        /** null while a corner is unset. */
        public fun build(): BoundingBox? {
            val southWest = southWest ?: return null
            val northEast = northEast ?: return null
            return BoundingBox(southWest, northEast)
        }
    }

    public companion object {
        private const val METRES_PER_DEGREE = 111_320.0

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
