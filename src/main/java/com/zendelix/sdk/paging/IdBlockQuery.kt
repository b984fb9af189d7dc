package com.zendelix.sdk.paging

/**
 * A query that is paged in blocks of ids.
 */
public interface IdBlockQuery<T> {
    public val count: Int

    public fun newBlockQuery(count: Int, startIndex: Int): T?
}
