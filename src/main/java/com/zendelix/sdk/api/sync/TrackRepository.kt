package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.verbose.Track
import java.util.UUID

/**
 * The user's recorded tracks. A track whose member "allowedToSync" is false stays on the device.
 */
public class TrackRepository internal constructor(sdk: OAX) : OoiRepository<Track>(sdk, Type.TRACKS, Track::class.java) {

    /**
     * A new, empty track with a new id, from the arguments "title", "category_id",
     * "category_title" and "allowed_to_sync" (true when absent).
     */
    override fun newItem(args: Bundle?): Track =
        Track.builder(UUID.randomUUID().toString(), Category(args?.getString("category_id") ?: "", args?.getString("category_title")))
            .title(args?.getString("title"))
            .set(ALLOWED_TO_SYNC, args?.getBoolean("allowed_to_sync", true) ?: true)
            .build()

    override fun isAllowedToSync(data: JsonNode): Boolean = data.path(ALLOWED_TO_SYNC).asBoolean(true)

    private companion object {
        const val ALLOWED_TO_SYNC = "allowedToSync"
    }
}
