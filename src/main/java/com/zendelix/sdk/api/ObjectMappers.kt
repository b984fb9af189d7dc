package com.zendelix.sdk.api

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The Jackson mapper that reads and writes the API's JSON.
 */
public object ObjectMappers {

    private val shared: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)

    /** Like the shared mapper, but a null value of a primitive member fails the reading. */
    private val validating: ObjectMapper = shared.copy()
        .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true)

    @JvmStatic
    public fun getSharedMapper(): ObjectMapper = shared

    @JvmStatic
    public fun getSharedValidatingMapper(): ObjectMapper = validating
}

/** The objects of the answer's "items" list, read as the type. */
internal fun <T> JsonNode.items(type: Class<T>): List<T> = path("items").map { ObjectMappers.getSharedMapper().treeToValue(it, type) }
