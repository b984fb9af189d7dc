/*
 * Fetches the platform's fixed reference lists from the API server. The four signpost part lists
 * take no argument, while tag groups and editor views are filtered by category. All of them go
 * through one private helper that builds the path from a kind name and parses the answer into a
 * typed list.
 */
package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.platformdata.ResolvableView
import okhttp3.Request

/**
 * The platform's fixed lists: the parts of signposts, and what the editors offer per category.
 */
public class PlatformDataModule internal constructor(private val sdk: OAX) {

    public fun loadPoles(): BaseRequest<List<PlatformDataObject>> = list("poles", null, PlatformDataObject::class.java)

    public fun loadMountings(): BaseRequest<List<PlatformDataObject>> = list("mountings", null, PlatformDataObject::class.java)

    public fun loadFootings(): BaseRequest<List<PlatformDataObject>> = list("footings", null, PlatformDataObject::class.java)

    public fun loadReachabilities(): BaseRequest<List<PlatformDataObject>> = list("reachabilities", null, PlatformDataObject::class.java)

    /** The attribute groups that content of the category may have. */
    public fun loadTagGroups(categoryId: String): BaseRequest<List<TagGroup>> = list("tags", categoryId, TagGroup::class.java)

    /** The editor parts that the category offers. */
    public fun loadResolvableViews(categoryId: String): BaseRequest<List<ResolvableView>> =
        list("resolvableviews", categoryId, ResolvableView::class.java)

    /**
     * The collection type is built at runtime from the class token, because T is erased. No
     * caching option is passed, so the request's default applies.
     */
    private fun <T> list(kind: String, categoryId: String?, type: Class<T>): BaseRequest<List<T>> =
        ApiRequest<List<T>>(
            sdk,
            {
                val url = sdk.configuration.apiServer.url("platformdata/$kind")
                // A null category sends no parameter, which is how the four signpost lists call
                // this helper; kind tags with category 7 requests platformdata/tags?category=7.
                categoryId?.let { url.addQueryParameter("category", it) }
                Request.Builder().url(url.build()).build()
            },
            ObjectMappers.getSharedMapper().typeFactory.constructCollectionType(List::class.java, type)
        ).also { it.owner = sdk }
}
