package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest

/**
 * A request that yields a value known already.
 */
public class ResultRequest<T>(private val result: T?) : BaseRequest<T>() {
    override fun execute(): T? = result
}
