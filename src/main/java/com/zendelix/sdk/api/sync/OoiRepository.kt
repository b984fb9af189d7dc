package com.zendelix.sdk.api.sync

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.userRequest
import com.zendelix.sdk.transform
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Request

/**
 * The user's own content of one kind, kept on the device and sent to the API server on sync.
 * Each object is stored with whether the server has its latest state; deleted objects the server
 * has are remembered until the deletion is sent. Storing and sending run one after the other on
 * a background thread.
 */
public open class OoiRepository<T : OoiDetailed> internal constructor(
    protected val sdk: OAX,
    type: Type,
    private val itemClass: Class<T>
) : Repository<T>(type) {

    private val file = File(sdk.context.filesDir, "repository_${type.mRawValue}.json")

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "oa-sdk-${type.mRawValue}").apply { isDaemon = true }
    }

    /** The stored object; null when this repository does not hold that id. */
    override fun load(id: String?): BaseRequest<T>? {
        if (id == null || !contains(id)) return null
        return onExecutor { read().items[id]?.let { ObjectMappers.getSharedMapper().treeToValue(it.data, itemClass) } }
    }

    /** Stores the object as changed since the last sync. */
    public fun save(item: T): BaseRequest<T> = onExecutor {
        val state = read()
        write(state.copy(items = state.items + (item.id to Entry(ObjectMappers.getSharedMapper().valueToTree(item), false))))
        item
    }

    override fun create(item: T): BaseRequest<T> = save(item)

    override fun update(item: T): BaseRequest<T> = save(item)

    /** Removes the object; null when it is not held. Yields the removed object. */
    override fun delete(item: T?): BaseRequest<T>? =
        item?.let { deleteByIds(listOf(it.id)) }?.transform { item }

    /** Removes the objects; null when none of the ids is held. Yields the removed ids. */
    public fun deleteByIds(ids: List<String>): BaseRequest<List<String>>? {
        if (ids.none { contains(it) }) return null
        return onExecutor {
            val state = read()
            val removed = ids.filter { it in state.items }
            val synced = removed.filter { state.items[it]?.synced == true || it in state.sent }
            write(State(state.items - removed.toSet(), state.sent - removed.toSet(), state.deleted + synced))
            removed
        }
    }

    public fun contains(id: String): Boolean = read().items.containsKey(id)

    /** How many objects it holds. */
    public val countRequest: BaseRequest<Int>
        get() = onExecutor { read().items.size }

    /** How many of the held objects pass the test of their stored JSON. */
    protected fun count(test: (String, JsonNode) -> Boolean): BaseRequest<Int> =
        onExecutor { read().items.count { (id, entry) -> test(id, entry.data) } }

    /** The snippets of the held objects that pass the test of their stored JSON (all without one). */
    public fun loadSnippets(test: (String, JsonNode) -> Boolean = { _, _ -> true }): BaseRequest<List<OoiSnippet>> = onExecutor {
        read().items.filter { (id, entry) -> test(id, entry.data) }.values.map { ObjectMappers.getSharedMapper().treeToValue(it.data, itemClass).asSnippet() }
    }

    /** Whether the server lacks the latest state of the object (or the object is not held). */
    public fun isUnsynced(id: String): Boolean = read().items[id]?.synced != true

    /** Whether an object may be sent at all. */
    protected open fun isAllowedToSync(data: JsonNode): Boolean = true

    /** Sends changed objects that may be sent, and the deletions. */
    public fun flush() {
        executor.execute { send() }
    }

    private fun send() {
        var state = read()
        for ((id, entry) in state.items) {
            if (entry.synced || !isAllowedToSync(entry.data)) continue
            // As the logged-in user: while nobody is logged in, nothing is sent
            val answer = call(sdk.userRequest(url(id)) { put(ApiRequest.json(entry.data)) } ?: return) ?: continue
            if (answer.path("id").asText() == id) {
                state = read()
                // Changed meanwhile: stays unsynced.
                if (state.items[id]?.data == entry.data) {
                    state = state.copy(items = state.items + (id to entry.copy(synced = true)), sent = state.sent + id)
                    write(state)
                }
            }
        }
        for (id in state.deleted) {
            call(sdk.userRequest(url(id)) { delete() } ?: return) ?: continue
            state = read().let { it.copy(deleted = it.deleted - id) }
            write(state)
        }
    }

    private fun url(id: String) = sdk.configuration.apiServer.url("oois/$id").build()

    private fun call(request: Request): JsonNode? =
        ApiRequest<JsonNode>(sdk, { request }, ApiRequest.typeOf(JsonNode::class.java), ApiRequest.noCache()).execute()

    private fun <R> onExecutor(work: () -> R?): BaseRequest<R> = object : BaseRequest<R>() {
        override fun execute(): R? = executor.submit<R?> { work() }.get()
    }

    private fun read(): State = synchronized(file) {
        if (!file.exists()) return State()
        return try {
            ObjectMappers.getSharedMapper().readValue(file, State::class.java)
        } catch (e: Exception) {
            State()
        }
    }

    private fun write(state: State) = synchronized(file) {
        val temp = File(file.path + ".tmp")
        ObjectMappers.getSharedMapper().writeValue(temp, state)
        temp.renameTo(file)
    }

    internal data class Entry(val data: JsonNode, val synced: Boolean)

    /** sent: ids the server has had; deleted: ids whose deletion waits to be sent. */
    internal data class State(
        val items: Map<String, Entry> = emptyMap(),
        val sent: Set<String> = emptySet(),
        val deleted: Set<String> = emptySet()
    )
}
