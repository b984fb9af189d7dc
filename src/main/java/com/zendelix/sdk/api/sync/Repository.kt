package com.zendelix.sdk.api.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.PatternMatcher
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ResultRequest

/**
 * Content of one kind that the SDK keeps in step with the API server.
 */
public abstract class Repository<T> internal constructor(public val type: Type) {

    /** A request for the object with the id; null when this repository cannot have it. */
    public abstract fun load(id: String?): BaseRequest<T>?

    /** A request that stores the new object; it yields null when this repository cannot store it. */
    public open fun create(item: T): BaseRequest<T> = ResultRequest(null)

    /** A request that stores the changed object; it yields null when this repository cannot store it. */
    public open fun update(item: T): BaseRequest<T> = ResultRequest(null)

    /** A request that removes the object and yields it; null when there is nothing to remove here. */
    public open fun delete(item: T?): BaseRequest<T>? = null

    /** A new object made from the arguments; null when this repository makes none. */
    public open fun newItem(args: Bundle?): T? = null

    public enum class Type(@JvmField public val mRawValue: String) {
        CONTENT_REACH("contentReach"),
        USER_PROFILE("userProfile"),
        TRACKS("tracks"),
        TOURS("tours"),
        IMAGES("images"),
        CONTENTS("contents"),
        OFFLINE_MAPS("offlineMaps"),
        BUDDY_BEACON("buddyBeacon");

        public companion object {
            /** null for an unknown value. */
            @JvmStatic
            public fun from(rawValue: String?): Type? = values().firstOrNull { it.mRawValue == rawValue }
        }
    }

    /**
     * The broadcasts that tell of changed objects: action and type, and the object's id in the
     * data (repository://<type>/<id>).
     */
    public object Broadcast {
        public const val ACTION_UPDATE: String = "com.zendelix.sdk.api.sync.ACTION_UPDATE"
        public const val ACTION_CREATE: String = "com.zendelix.sdk.api.sync.ACTION_CREATE"
        public const val ACTION_DELETE: String = "com.zendelix.sdk.api.sync.ACTION_DELETE"

        private const val SCHEME = "repository"

        /** Matches the update broadcasts of the type for the id; "*" matches any id. */
        @JvmStatic
        public fun createUpdateIntentFilterFor(type: Type, id: String): IntentFilter = filterFor(ACTION_UPDATE, type, id)

        @JvmStatic
        public fun createCreateIntentFilterFor(type: Type, id: String): IntentFilter = filterFor(ACTION_CREATE, type, id)

        @JvmStatic
        public fun createDeleteIntentFilterFor(type: Type, id: String): IntentFilter = filterFor(ACTION_DELETE, type, id)

        private fun filterFor(action: String, type: Type, id: String): IntentFilter =
            IntentFilter(action).apply {
                addDataScheme(SCHEME)
                addDataAuthority(type.mRawValue, null)
                if (id == "*") addDataPath("/.*", PatternMatcher.PATTERN_SIMPLE_GLOB)
                else addDataPath("/$id", PatternMatcher.PATTERN_LITERAL)
            }

        /** Tells the app's receivers that the object of the type changed. */
        @JvmStatic
        public fun sendUpdate(context: Context, type: Type, id: String) {
            send(context, ACTION_UPDATE, type, id)
        }

        /** Tells the app's receivers that the object was created (ACTION_CREATE) or deleted (ACTION_DELETE). */
        @JvmStatic
        public fun send(context: Context, action: String, type: Type, id: String) {
            val uri = Uri.Builder().scheme(SCHEME).authority(type.mRawValue).appendPath(id).build()
            context.sendBroadcast(Intent(action, uri).setPackage(context.packageName))
        }
    }
}
