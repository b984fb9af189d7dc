/*
 * Holds the parameters of a suggest request in the GetQuery base, reads them through typed getters
 * and writes them through the nested Builder under the raw keys of ParameterName. The getters
 * parse what the setters stored: suggestion types through Suggestion.Type.from, position, radius
 * and region delta as numbers, and the location bounding box as a four-number list ordered west,
 * south, east, north. newBuilder starts a Builder from an existing query so it can be changed and
 * built again.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.Suggestion
import kotlin.jvm.JvmStatic

/**
 * Query params for a suggest.
 */
public class SuggestQuery private constructor(builder: Builder) : GetQuery(builder) {

    /**
     * Stored values that Suggestion.Type.from cannot map come back as null and are removed by
     * filterNotNull, so an unknown type string shrinks the set instead of adding a null entry.
     */
    public val types: Set<Suggestion.Type>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { Suggestion.Type.from(it) }
            ?.filterNotNull()
            ?.toSet()

    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    public val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val latitude: Double
        get() = getDoubleValue(ParameterName.LATITUDE.rawValue)

    public val longitude: Double
        get() = getDoubleValue(ParameterName.LONGITUDE.rawValue)

    public val radius: Int
        get() = getIntValue(ParameterName.RADIUS.rawValue)

    public val regionDelta: Int
        get() = getIntValue(ParameterName.REGION_DELTA.rawValue)

    public val locationBoundingBox: BoundingBox?
        get() {
            // stored as west, south, east, north
            return getTypedValues(ParameterName.LOCATION_BOUNDING_BOX.rawValue) { it.toDoubleOrNull() }?.filterNotNull()?.let { coords ->
                if (coords.size == 4) {
                    BoundingBox.builder()
                        .southWest(ApiLocation(coords[1], coords[0]))
                        .northEast(ApiLocation(coords[3], coords[2]))
                        .build()
                } else {
                    null
                }
            }
        }

    /**
     * Starts a Builder from this query's parameters so a changed query can be built from it.
     */
    override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Every Builder setter stores its value under one of these keys; latitude and longitude use
     * separate keys.
     */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        LATITUDE("lat"),
        LONGITUDE("lng"),
        RADIUS("radius"),
        REGION_DELTA("regionDelta"),
        LOCATION_BOUNDING_BOX("locationBbox")
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, SuggestQuery> {

        public constructor() : super()
        public constructor(copy: SuggestQuery) : super(copy)

        public fun types(types: Set<Suggestion.Type>): Builder {
            // Each type is written as its mRawValue, the form Suggestion.Type.from reads back in
            // the types getter.
            return set(ParameterName.TYPE.rawValue, types) { it.mRawValue }
        }

        public fun types(vararg types: Suggestion.Type): Builder = types(types.toSet())

        public fun type(type: Suggestion.Type): Builder = types(setOf(type))

        public fun query(query: String?): Builder {
            return set(ParameterName.QUERY.rawValue, query)
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun latitude(latitude: Double): Builder {
            return set(ParameterName.LATITUDE.rawValue, latitude)
        }

        public fun longitude(longitude: Double): Builder {
            return set(ParameterName.LONGITUDE.rawValue, longitude)
        }

        /**
         * Sets both coordinates in one chain, since each has its own key and setting only one
         * leaves the other as it was.
         */
        public fun location(latitude: Double, longitude: Double): Builder = latitude(latitude).longitude(longitude)

        public fun radius(radius: Int): Builder {
            return set(ParameterName.RADIUS.rawValue, radius)
        }

        public fun regionDelta(regionDelta: Int): Builder {
            return set(ParameterName.REGION_DELTA.rawValue, regionDelta)
        }

        public fun locationBoundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return locationBoundingBox(BoundingBox(southWest, northEast))
        }

        /**
         * Arguments come latitude first and south before north, unlike the stored order, which
         * starts with a longitude; they are paired here into the south-west and north-east
         * corners.
         */
        public fun locationBoundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): Builder {
            return locationBoundingBox(
                ApiLocation(latitudeSouth, longitudeWest),
                ApiLocation(latitudeNorth, longitudeEast)
            )
        }

        /**
         * A null box, or one whose isValid is false, removes the key, so locationBoundingBox then
         * reads null. Otherwise the corners are written as west, south, east, north in toString
         * form, matching the getter's indexes.
         */
        public fun locationBoundingBox(boundingBox: BoundingBox?): Builder {
            if (boundingBox == null || boundingBox.isValid.not()) {
                return remove(ParameterName.LOCATION_BOUNDING_BOX.rawValue)
            }

            return set(
                ParameterName.LOCATION_BOUNDING_BOX.rawValue,
                listOf(
                    boundingBox.southWest.longitude,
                    boundingBox.southWest.latitude,
                    boundingBox.northEast.longitude,
                    boundingBox.northEast.latitude
                )
            ) { it.toString() }
        }

        override fun self(): Builder = this

        override fun build(): SuggestQuery = SuggestQuery(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

}
