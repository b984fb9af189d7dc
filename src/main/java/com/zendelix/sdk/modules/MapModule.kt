/*
 * Requests the audio guides for the map, optionally limited to a bounding box. The answer is
 * parsed directly into a list of detailed content objects, without caching.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import okhttp3.Request

/**
 * The content that the map shows.
 */
public class MapModule internal constructor(private val sdk: OAX) {

    /** The audio guides inside the query's box: the content objects whose images carry audio. */
    public fun loadAudioGuides(query: MapQuery): BaseRequest<List<OoiDetailed>> =
        ApiRequest<List<OoiDetailed>>(
            sdk,
            {
                val url = sdk.configuration.apiServer.url("audioguides")
                // Without a box, no bbox parameter is sent.
                query.boundingBox?.let {
                    // The order is west longitude, south latitude, east longitude, north latitude;
                    // southwest 10.5, 50.6 and northeast 10.9, 50.8 give bbox=10.5,50.6,10.9,50.8.
                    url.addQueryParameter("bbox", "${it.southWest.longitude},${it.southWest.latitude},${it.northEast.longitude},${it.northEast.latitude}")
                }
                Request.Builder().url(url.build()).build()
            },
            ObjectMappers.getSharedMapper().typeFactory.constructCollectionType(List::class.java, OoiDetailed::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }
}
