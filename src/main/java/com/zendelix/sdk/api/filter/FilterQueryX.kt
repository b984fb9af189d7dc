/*
 * Builds the filter of a content search on the GetQuery base, keeping the chosen search kinds
 * under the "type" parameter. The builder's type() stores a search kind by its raw value, and the
 * types getter maps the stored raw values back through SearchType.from. newBuilder copies a query
 * into a builder so it can be changed and rebuilt.
 */
package com.zendelix.sdk.api.filter

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.search.SearchType

/**
 * The filter of a content search: for now the kinds of content it is limited to.
 */
public class FilterQueryX private constructor(builder: Builder) : GetQuery(builder) {

    /** Unknown raw values drop out. */
    public val types: Set<SearchType>?
        get() = getTypedValuesSet(ParameterName.TYPE.rawValue) { SearchType.from(it) }?.filterNotNull()?.toSet()

    override fun newBuilder(): Builder = Builder(this)

    public enum class ParameterName(public val rawValue: String) {
        TYPE("type")
    }

    public class Builder : GetQuery.GetQueryBuilder<Builder, FilterQueryX> {

        public constructor() : super()
        public constructor(other: FilterQueryX) : super(other)

        /**
         * Passes a set holding just this type, written out by its raw value.
         */
        public fun type(type: SearchType): Builder = set(ParameterName.TYPE.rawValue, setOf(type)) { it.mRawValue }

        override fun self(): Builder = this

        override fun build(): FilterQueryX = FilterQueryX(this)
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
