package com.zendelix.sdk.api

import android.content.Context
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.BlockRequest
import com.zendelix.sdk.OAX
import java.util.UUID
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

    /** This installation's id, made once and kept in the app's settings. */
    public fun uniqueDeviceId(): String {
        val preferences = sdk.context.getSharedPreferences("com.zendelix.sdk.device", Context.MODE_PRIVATE)
        return synchronized(UtilX::class.java) {
            preferences.getString("unique_device_id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("unique_device_id", it).commit() }
        }
    }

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
