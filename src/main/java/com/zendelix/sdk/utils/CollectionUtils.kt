package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.IdObject

public object CollectionUtils {

    /** The ids as id objects, in their order. */
    @JvmStatic
    public fun asIdObjectList(ids: List<String>): List<IdObject> = ids.map { IdObject(it) }

    /** A list holding only the item. */
    @JvmStatic
    public fun <T> wrap(item: T): List<T> = listOf(item)
}
