package com.zendelix.sdk.api.sync

import com.zendelix.sdk.objects.ooi.snippet.SyncableSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track

/** Whether the user's tours and tracks may be sent to the API server; they may unless marked. */
public object SyncUtils {

    @JvmStatic
    public fun isAllowedToSync(snippet: SyncableSnippet): Boolean = snippet.allowedToSync != false

    @JvmStatic
    public fun setIsAllowedToSync(builder: Tour.Builder, allowed: Boolean): Tour.Builder = builder.allowedToSync(allowed)

    /** The member that TrackRepository reads. */
    @JvmStatic
    public fun setIsAllowedToSync(builder: Track.Builder, allowed: Boolean): Track.Builder = builder.set("allowedToSync", allowed)
}
