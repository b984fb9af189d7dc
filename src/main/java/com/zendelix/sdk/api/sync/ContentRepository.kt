package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform

/**
 * The public content of the API server, read by id: nothing of it is stored or sent. An object of
 * another class than [itemClass] yields nothing.
 */
public class ContentRepository<T : OoiDetailed> internal constructor(
    private val sdk: OAX,
    private val itemClass: Class<T>
) : Repository<T>(Type.CONTENTS) {

    override fun load(id: String?): BaseRequest<T>? = id?.let { sdk.contents().loadOoi(it).transform(itemClass::cast) }
}
