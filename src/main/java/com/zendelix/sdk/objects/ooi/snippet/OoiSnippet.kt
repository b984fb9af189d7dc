package com.zendelix.sdk.objects.ooi.snippet

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category

/**
 * The short form of a content object, as lists and the map show it.
 */
public open class OoiSnippet(
    public val id: String,
    public val type: OoiType?,
    public val title: String?,
    public val point: ApiLocation?,
    public val category: Category? = null
)
