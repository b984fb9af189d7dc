package com.zendelix.sdk.modules

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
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
                Request.Builder().url(
                    sdk.configuration.apiServer.url("routing/elevation")
                        .addQueryParameter("lat", location.latitude.toString())
                        .addQueryParameter("lng", location.longitude.toString()).build()
                ).build()
            },
            ApiRequest.typeOf(ApiLocation::class.java)
        ).also { it.owner = sdk }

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
