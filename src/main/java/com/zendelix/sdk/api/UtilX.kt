package com.zendelix.sdk.api

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.BlockRequest
import com.zendelix.sdk.OAX
import okhttp3.Request

/**
 * Helpers of the SDK: work off the main thread, and mail to the developers.
 */
public class UtilX internal constructor(private val sdk: OAX) {

    /** Runs the work off the main thread; the result is always null. */
    public fun block(work: Runnable): BaseRequest<Void> = BlockRequest {
        work.run()
        null
    }

    /** Runs the work off the main thread and yields what it returns. */
    public fun <R> block(work: () -> R): BaseRequest<R> = BlockRequest(work).also { it.owner = sdk }

    /** Has the API server send a mail; yields the server's receipt. */
    public fun sendDevMail(from: String, to: String, subject: String, body: String): BaseRequest<ObjectNode> =
        ApiRequest(
            sdk,
            {
                Request.Builder()
                    .url(sdk.configuration.apiServer.url("util/devmail").build())
                    .post(ApiRequest.json(mapOf("from" to from, "to" to to, "subject" to subject, "body" to body)))
                    .build()
            },
            ApiRequest.typeOf(ObjectNode::class.java),
            ApiRequest.noCache()
        )
}
