package com.zendelix.sdk.modules

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import okhttp3.Request

/**
 * Route planning: the categories of routes and how they are routed.
 */
public class RoutingModule internal constructor(private val sdk: OAX) {

    /** The category tree for one kind of content. */
    public fun loadTree(type: OoiType): BaseRequest<CategoryTree> =
        ApiRequest<CategoryTree>(
            sdk,
            {
                Request.Builder()
                    .url(sdk.configuration.apiServer.url("routing/categories").addQueryParameter("type", type.mRawValue).build())
                    .build()
            },
            ApiRequest.typeOf(CategoryTree::class.java)
        ).also { it.owner = sdk }

    /** The position with its altitude (m) from the API server; without one where the server knows none. */
    public fun loadElevation(location: ApiLocation): BaseRequest<ApiLocation> =
        ApiRequest<ApiLocation>(
            sdk,
            {
                Request.Builder().url(positionUrl("routing/elevation", location)).build()
            },
            ApiRequest.typeOf(ApiLocation::class.java)
        ).also { it.owner = sdk }

    /** The address at the position from the API server; null where it knows none. */
    public fun loadAddress(location: ApiLocation): BaseRequest<Address> =
        ApiRequest<Address>(sdk, { Request.Builder().url(positionUrl("routing/address", location)).build() }, ApiRequest.typeOf(Address::class.java))
            .also { it.owner = sdk }

    /** The route through the points, routed as the category says, as a line with its figures in the member "meta". */
    public fun loadRoute(points: List<ApiLocation>, routing: CategoryTree.Routing): BaseRequest<GeoJsonFeatureCollection> =
        ApiRequest<GeoJsonFeatureCollection>(
            sdk,
            {
                val url = sdk.configuration.apiServer.url("routing/route")
                routing.routingProfile?.let { url.addQueryParameter("profile", it) }
                routing.speed.default.takeUnless { it.isNaN() }?.let { url.addQueryParameter("speed", it.toString()) }
                Request.Builder().url(url.build()).post(ApiRequest.json(LineString.builder().coordinates(points).build())).build()
            },
            ApiRequest.typeOf(GeoJsonFeatureCollection::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }

    private fun positionUrl(path: String, location: ApiLocation) = sdk.configuration.apiServer.url(path)
        .addQueryParameter("lat", location.latitude.toString())
        .addQueryParameter("lng", location.longitude.toString()).build()

    /** The map data that routes may be planned on. */
    public enum class RoutingSource(@JvmField @JsonValue public val mRawValue: String) {
        OSM("osm");

        public companion object {
            /** null for an unknown or missing value. */
            @JvmStatic
            @JsonCreator
            public fun from(rawValue: String?): RoutingSource? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }

    public companion object {
        /** Routing of a category that has none of its own: hiking at 4 km/h. */
        @JvmField
        public val DEFAULT_ROUTING: CategoryTree.Routing =
            CategoryTree.Routing(routingProfile = "hiking", categoryName = "hiking", speed = CategoryTree.Speed(4.0))
    }
}
