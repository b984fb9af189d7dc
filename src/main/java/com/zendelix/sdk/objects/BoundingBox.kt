package com.zendelix.sdk.objects

/**
 * An area between a south-west and a north-east corner.
 */
public data class BoundingBox(val southWest: ApiLocation, val northEast: ApiLocation) {

    /** Both corners are valid and the south-west one is not north of the north-east one. */
    val isValid: Boolean
        get() = southWest.isValid && northEast.isValid && southWest.latitude <= northEast.latitude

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

        /** null while a corner is unset. */
        public fun build(): BoundingBox? {
            val southWest = southWest ?: return null
            val northEast = northEast ?: return null
            return BoundingBox(southWest, northEast)
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
