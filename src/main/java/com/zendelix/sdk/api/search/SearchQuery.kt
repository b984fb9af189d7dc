/*
 * Describes the parameters of a search request as values held by the GetQuery base, read back
 * through typed getters and written by the nested Builder under the raw keys of ParameterName. The
 * query itself has no setters: newBuilder starts a Builder from its parameters, and newBlockQuery
 * uses that Builder to page through results by overriding only count and startIndex. Types,
 * regions and languages are stored as sets, and the bounding box as a four-number list ordered
 * west, south, east, north.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.paging.IdBlockQuery
import kotlin.jvm.JvmStatic

/**
 * Query params for a search.
 */
public class SearchQuery private constructor(builder: Builder) :
    GetQuery(builder), IdBlockQuery<SearchQuery> {

    /**
     * Each stored raw string is mapped back through SearchType.from, the reverse of the mRawValue
     * written by the types setters.
     */
    public val types: Set<SearchType>
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { SearchType.from(it) }

    public val query: String?
        get() = getStringValue(ParameterName.QUERY.rawValue)

    override val count: Int
        get() = getIntValue(ParameterName.COUNT.rawValue)

    public val startIndex: Int
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    public val regions: Set<String>?
        get() = getStringValuesSet(FilterQuery.ParameterName.REGIONS.mRawValue)

    public val boundingBox: BoundingBox?
        get() {
            // stored as west, south, east, north
            return getTypedValues(ParameterName.BOUNDING_BOX.rawValue) { it.toDoubleOrNull() }?.filterNotNull()?.let { coords ->
                if (coords.size == 4) {
                    BoundingBox.builder()
                        .southWest(ApiLocation(coords[1], coords[0]))
                        .northEast(ApiLocation(coords[3], coords[2]))
                        .build()
                } else null
            }
        }

    public val suggestType: SuggestType?
        get() = SuggestType.from(getStringValue(ParameterName.SUGGEST_TYPE.rawValue))

    /**
     * The raw value is what the suggestType setter stores, and from maps it back to the constant.
     */
    public enum class SuggestType(public val rawValue: String) {
        CATEGORY("category"),
        CONTENT_TYPE("contentType");

        public companion object {
            /**
             * Returns null when no constant has the given raw value, so an unknown or unset stored
             * value reads back as no suggest type.
             */
            @JvmStatic
            public fun from(rawValue: String?): SuggestType? {
                return values().find { it.rawValue == rawValue }
            }
        }
    }

    public val fullyTranslatedLanguages: Set<String>?
        get() = getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue)

    public override fun newBuilder(): Builder {
        return Builder(this)
    }

    /**
     * Keeps every other parameter of this query and replaces only the block window, e.g.
     * newBlockQuery(20, 40) gives the same type, query and filters with count 20 and startIndex
     * 40.
     */
    public override fun newBlockQuery(count: Int, startIndex: Int): SearchQuery? {
        return newBuilder()
            .count(count)
            .startIndex(startIndex)
            .build()
    }

    public class Builder :
        GetQuery.GetQueryBuilder<Builder, SearchQuery?> {

        public constructor() : super()
        public constructor(other: SearchQuery) : super(other)

        public fun types(types: Set<SearchType>): Builder {
            // Each type is written as its mRawValue, the form the types getter decodes.
            return set(ParameterName.TYPE.rawValue, types) { it.mRawValue }
        }

        public fun types(vararg types: SearchType): Builder = types(types.toSet())

        public fun type(type: SearchType): Builder = types(setOf(type))

        public fun query(query: String?): Builder {
            return set(ParameterName.QUERY.rawValue, query)
        }

        public fun count(count: Int): Builder {
            return set(ParameterName.COUNT.rawValue, count)
        }

        public fun startIndex(startIndex: Int): Builder {
            return set(ParameterName.START_INDEX.rawValue, startIndex)
        }

        public fun region(regionId: String): Builder = regions(setOf(regionId))

        public fun regions(vararg regionIds: String): Builder = regions(regionIds.toSet())

        public fun regions(regionIds: Set<String>): Builder {
            return set(ParameterName.REGIONS.rawValue, regionIds)
        }

        public fun boundingBox(southWest: ApiLocation, northEast: ApiLocation): Builder {
            return boundingBox(BoundingBox(southWest, northEast))
        }

        /**
         * Arguments come latitude first and south before north, unlike the stored order, which
         * starts with a longitude; they are paired here into the south-west and north-east
         * corners.
         */
        public fun boundingBox(latitudeSouth: Double, longitudeWest: Double, latitudeNorth: Double, longitudeEast: Double): Builder {
            return boundingBox(
                ApiLocation(latitudeSouth, longitudeWest),
                ApiLocation(latitudeNorth, longitudeEast)
            )
        }

        /**
         * A null box, or one whose isValid is false, removes the key instead of storing it, so the
         * boundingBox getter then reads null. Otherwise the corners go in as west, south, east,
         * north, each written in its toString form, the order the getter expects.
         */
        public fun boundingBox(boundingBox: BoundingBox?): Builder {
            if (boundingBox == null || boundingBox.isValid.not()) {
                return remove(ParameterName.BOUNDING_BOX.rawValue)
            }

            return set(
                ParameterName.BOUNDING_BOX.rawValue,
                listOf(
                    boundingBox.southWest.longitude,
                    boundingBox.southWest.latitude,
                    boundingBox.northEast.longitude,
                    boundingBox.northEast.latitude
                )
            ) { it.toString() }
        }

        public fun suggestType(suggestType: SuggestType?): Builder {
            return set(ParameterName.SUGGEST_TYPE.rawValue, suggestType?.rawValue)
        }

        public fun fullyTranslatedLanguages(vararg languageCodes: String): Builder {
            return fullyTranslatedLanguages(languageCodes.toSet())
        }

        public fun fullyTranslatedLanguage(languageCode: String): Builder {
            return fullyTranslatedLanguages(setOf(languageCode))
        }

        public fun fullyTranslatedLanguages(languageCodes: Set<String>): Builder {
            return set(ParameterName.FULLY_TRANSLATED_LANGUAGES.rawValue, languageCodes)
        }

        /**
         * Only keys named in ParameterName survive removeExcept. A copy of mRemovedParameters is
         * taken before that call and assigned back after it, so whatever removeExcept does to that
         * field is undone.
         */
        public fun dropUnknown(): Builder {
            val removedParams = mRemovedParameters.orEmpty().toMutableSet()
            removeExcept(ParameterName.values().map { it.rawValue }.toSet())

            mRemovedParameters = removedParams
            return self()
        }

        override fun self(): Builder =
            this

        override fun build(): SearchQuery? =
            SearchQuery(this)
    }

    /**
     * Every Builder setter stores its value under one of these keys, and dropUnknown keeps exactly
     * this set.
     */
    public enum class ParameterName(public val rawValue: String) {
        TYPE("type"),
        QUERY("query"),
        COUNT("count"),
        START_INDEX("startIndex"),
        REGIONS("regions"),
        BOUNDING_BOX("bbox"),
        SUGGEST_TYPE("suggestType"),
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus")
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }

}
