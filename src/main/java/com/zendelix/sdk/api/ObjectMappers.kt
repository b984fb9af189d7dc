package com.zendelix.sdk.api

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * The Jackson mapper that reads and writes the API's JSON.
 */
public object ObjectMappers {

    private val shared: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)

    /** Refuses JSON with members the type does not know, or with nulls for its numbers. */
    private val validating: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
        .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true)

    @JvmStatic
    public fun getSharedMapper(): ObjectMapper = shared

    @JvmStatic
    public fun getSharedValidatingMapper(): ObjectMapper = validating
}
