package com.zendelix.sdk.api.sync

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.items
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * The user's offline maps, kept on the API server; each change is broadcast. Which of them this
 * device holds, and under which local id, is kept on the device.
 */
public class OfflineMapsRepository internal constructor(private val sdk: OAX) : Repository<OfflineMap?>(Type.OFFLINE_MAPS) {

    /** The local ids of the offline maps this device holds, by offline map id. */
    public data class OfflineIdCollection(val localIds: Map<String, String>)

    private val localIds = sdk.context.getSharedPreferences("com.zendelix.sdk.offline_maps", Context.MODE_PRIVATE)

    public fun loadOfflineMaps(): BaseRequest<List<OfflineMap>> =
        call(Request.Builder().url(url(null)).build()).transform { answer ->
            answer.items(OfflineMap::class.java)
        }

    /** The local ids of those of the maps that this device holds. */
    public fun loadOfflineIdCollection(offlineMaps: List<OfflineMap>): BaseRequest<OfflineIdCollection> =
        ResultRequest(OfflineIdCollection(offlineMaps.mapNotNull { map -> localIds.getString(map.id, null)?.let { map.id to it } }.toMap()))

    /** Remembers the local id under which this device holds the map; null forgets it. */
    public fun setLocalId(offlineMapId: String, localId: String?) {
        localIds.edit().putString(offlineMapId, localId).apply()
    }

    /** The request yields null for an unknown id. */
    override fun load(id: String?): BaseRequest<OfflineMap?> =
        call(Request.Builder().url(url(id ?: "")).build()).transform { ObjectMappers.getSharedMapper().treeToValue(it, OfflineMap::class.java) }

    /** Stores the changed map; yields it as the server stored it, null for none. */
    override fun update(item: OfflineMap?): BaseRequest<OfflineMap?> {
        val map = item ?: return ResultRequest(null)
        return call(Request.Builder().url(url(map.id)).put(ApiRequest.json(map)).build()).transform { answer ->
            ObjectMappers.getSharedMapper().treeToValue(answer, OfflineMap::class.java)
                .also { Broadcast.sendUpdate(sdk.context, type, it.id) }
        }
    }

    /** Deletes the maps; yields the ids that were deleted. */
    public fun deleteByIds(ids: List<String?>): BaseRequest<List<String>> = sdk.util().block {
        ids.filterNotNull().filter { id ->
            call(Request.Builder().url(url(id)).delete().build()).execute() != null
        }.onEach { id ->
            setLocalId(id, null)
            Broadcast.send(sdk.context, Broadcast.ACTION_DELETE, type, id)
        }
    }

    private fun url(id: String?) = sdk.configuration.apiServer.url(if (id == null) "offlinemaps" else "offlinemaps/$id").build()

    private fun call(request: Request): BaseRequest<JsonNode> =
        ApiRequest<JsonNode>(sdk, { request }, ApiRequest.typeOf(JsonNode::class.java), ApiRequest.noCache()).also { it.owner = sdk }
}
