/*
 * Full form of a user's content list with a fixed BASKET type, a default category built from
 * "basket", and an optional teaser text.
 */
package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** A list of content that a user keeps. */
public class Basket(
    override val id: String,
    override val title: String? = null,
    override val category: Category = Category(OoiType.BASKET.mRawValue),
    override val meta: Meta = Meta(),
    override val teaserText: String? = null
) : OoiDetailed() {

    override val type: OoiType
        get() = OoiType.BASKET
}
