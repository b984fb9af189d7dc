package com.zendelix.showcase.offline

/**
 * Content kept on the device for use without a connection.
 */
object OfflineContent {

    enum class ContentType {
        MAP,
        TOUR
    }
}
