package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest

/**
 * Content of one kind held by another system (a DMS) and edited through it: an edit is prepared
 * there before it is changed here.
 */
public abstract class ForeignContentRepository<T> internal constructor(type: Type) : Repository<T>(type) {

    /** A request for an editable copy of the object with the id. */
    public abstract fun prepareEdit(id: String?): BaseRequest<T>
}
