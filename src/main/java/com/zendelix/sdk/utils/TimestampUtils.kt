/*
 * Converts epoch milliseconds to and from ISO 8601 UTC text via Instant, e.g. 0 gives
 * "1970-01-01T00:00:00Z"; unparseable text throws.
 */
package com.zendelix.sdk.utils

import java.time.Instant

/** The API's ISO 8601 timestamps, e.g. "2024-01-20T08:30:00Z". */
public object TimestampUtils {

    @JvmStatic
    public fun iso8601Timestamp(millis: Long): String = Instant.ofEpochMilli(millis).toString()

    @JvmStatic
    public fun millisFromIso8601Timestamp(timestamp: String): Long = Instant.parse(timestamp).toEpochMilli()
}
