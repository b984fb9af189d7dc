package com.zendelix.sdk.api.sync

import com.zendelix.sdk.BaseRequest

/**
 * Content of one kind that the SDK keeps in step with the API server.
 */
public abstract class Repository<T> internal constructor(public val type: Type) {

    /** A request for the object with the id; null when this repository cannot have it. */
    public abstract fun load(id: String?): BaseRequest<T>?

    public enum class Type(@JvmField public val mRawValue: String) {
        CONTENT_REACH("contentReach"),
        USER_PROFILE("userProfile"),
        TRACKS("tracks"),
        TOURS("tours");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            public fun from(rawValue: String?): Type? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }
}
