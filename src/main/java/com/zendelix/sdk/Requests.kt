package com.zendelix.sdk

import com.zendelix.sdk.modules.ContentsModule

/** Chains onto a request that may be absent: no request gives none. */
public fun <T, R> BaseRequest<T>?.chain(next: (T) -> BaseRequest<R>): BaseRequest<R>? = this?.chain(next)

/** A request that yields what [map] makes of this one's result; null when this one yields null. */
public fun <T, R> BaseRequest<T>.transform(map: (T) -> R): BaseRequest<R> {
    val first = this
    return object : BaseRequest<R>() {
        override fun execute(): R? = first.execute()?.let(map)
    }.also { it.owner = owner }
}

/** The contents module sending these query parameters with each request as well. */
public fun ContentsModule.mutate(extraQueryParameters: Map<String, Any>): ContentsModule =
    withQueryParameters(extraQueryParameters)

/**
 * A request that yields what [map] makes of this one's result, also when that result is null or
 * there is no request at all; so a listener hears of it either way.
 */
public fun <T, R> BaseRequest<T>?.transformOptional(map: (T?) -> R): BaseRequest<R> {
    val first = this
    return object : BaseRequest<R>() {
        override fun execute(): R? = map(first?.execute())
    }.also { it.owner = first?.owner }
}
