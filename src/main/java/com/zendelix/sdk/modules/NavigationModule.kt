package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Navigation routes along a line or along the line of a content object.
 */
public class NavigationModule internal constructor(private val sdk: OAX) {

    /** The settings its requests are sent with; a request delegate here changes only them. */
    public var configuration: Configuration = sdk.configuration

    /** The route along the line. */
    public fun loadNavigationGeoJson(input: GeoJson, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> =
        request(query, "navigation/geojson") { post(ApiRequest.json(input)) }

    /** The route along the line of the content object with this id. */
    public fun loadNavigationGeoJson(ooiId: String, query: NavigationQuery): BaseRequest<GeoJsonFeatureCollection> =
        request(query, "navigation/geojson/$ooiId") { get() }

    private fun request(query: NavigationQuery, path: String, method: Request.Builder.() -> Request.Builder): BaseRequest<GeoJsonFeatureCollection> {
        val configuration = configuration
        return ApiRequest<GeoJsonFeatureCollection>(
            sdk,
            {
                val url: HttpUrl = query.appendTo(configuration.apiServer.url(path)).build()
                val request = Request.Builder().url(url).method().build()
                configuration.requestDelegate?.rewrite(request) ?: request
            },
            ApiRequest.typeOf(GeoJsonFeatureCollection::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }
    }
}
