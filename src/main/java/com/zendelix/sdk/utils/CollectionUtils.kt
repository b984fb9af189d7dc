package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.IdObject

public object CollectionUtils {

    /** The ids as id objects, in their order. */
    @JvmStatic
    public fun asIdObjectList(ids: List<String>): List<IdObject> = ids.map { IdObject(it) }

    /** A list holding only the item. */
    @JvmStatic
    public fun <T> wrap(item: T): List<T> = listOf(item)

    /** A set holding only the item; empty for null. */
    @JvmStatic
    public fun wrapInSet(item: String?): Set<String> = setOfNotNull(item)

    /** A list of the items that may be changed; empty for null. */
    @JvmStatic
    public fun <T> safeCopy(items: List<T>?): MutableList<T> = items?.toMutableList() ?: mutableListOf()
}
