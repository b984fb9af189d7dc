package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ObjectMappers
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Request

/**
 * Usage statistics ("content reach"): events are stored on the device and sent to the API server
 * in bunches. Storing and sending run one after the other on a background thread.
 */
public class ContentReachRepository internal constructor(private val sdk: OAX) {

    private val file = File(sdk.context.filesDir, "content_reach_events.json")

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "oa-sdk-content-reach").apply { isDaemon = true }
    }

    /** Stores the event on the device until it is sent. */
    public fun track(aspect: InternalAspect) {
        val event = Event(aspect, System.currentTimeMillis())
        executor.execute { write(read() + event) }
    }

    /** Sends the stored events; the ones the server took are removed. */
    public fun flush() {
        executor.execute { send() }
    }

    private fun send() {
        val events = read()
        if (events.isEmpty()) return
        val receipt = ApiRequest<ObjectNode>(
            sdk,
            {
                Request.Builder()
                    .url(sdk.configuration.apiServer.url("contentreach/events").build())
                    .post(ApiRequest.json(mapOf("events" to events)))
                    .build()
            },
            ApiRequest.typeOf(ObjectNode::class.java),
            ApiRequest.noCache()
        ).execute() ?: return
        // Events tracked meanwhile wait on this thread, so the stored list still starts with the sent ones.
        val received = receipt.path("received").asInt(0).coerceIn(0, events.size)
        write(read().drop(received))
    }

    private fun read(): List<Event> {
        if (!file.exists()) return emptyList()
        return try {
            val mapper = ObjectMappers.getSharedMapper()
            mapper.readValue(file, mapper.typeFactory.constructCollectionType(List::class.java, Event::class.java))
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun write(events: List<Event>) {
        val temp = File(file.path + ".tmp")
        ObjectMappers.getSharedMapper().writeValue(temp, events)
        temp.renameTo(file)
    }

    internal data class Event(val aspect: InternalAspect?, val timestamp: Long)

    public enum class InternalAspect(@JvmField @JsonValue public val mRawValue: String) {
        APP_INSTALLED("appInstalled"),
        APP_UPDATED("appUpdated"),
        APP_STARTED("appStarted");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): InternalAspect? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
