/*
 * Builds the shared test walk by writing it as JSON and parsing it with the SDK's shared mapper.
 * The length 1935, the minimal duration 20.0 and the segment's meta duration 1200 all agree with
 * 21 fixes one minute apart.
 */
package com.zendelix.showcase.track

import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.Track

/** A recorded walk on the Rennsteig: one segment of 21 fixes, one a minute, about 100 m apart. */
object TrackTestData {
    const val START = 1_700_000_000_000L

    /**
     * Here id, shortText and inputType vary the copy; a null shortText leaves out the texts
     * object.
     */
    fun recordedTrack(id: String = "track-1", shortText: String? = null, inputType: String = "recorded"): Track {
        // Longitude grows 0.00137° per fix and altitude grows one metre per fix, from 700 to 720.
        val coordinates = (0..20).joinToString(",") { "[${10.80 + it * 0.00137}, 50.60, ${700 + it}]" }
        // Each time is START plus whole minutes, so the last fix is 20 minutes in.
        val times = (0..20).joinToString(",") { "${START + it * 60_000L}" }
        val json = """{"id": "$id", "type": "track", "title": "Rennsteig walk",
            "category": {"id": "8982350", "title": "Hiking trail"},
            "metrics": {"length": 1935, "duration": {"minimal": 20.0}, "speed": {"average": 4.0}},
            ${shortText?.let { "\"texts\": {\"short\": \"$it\"}," } ?: ""}
            "path": {"meta": {"inputType": "$inputType"}, "segments": [{"id": "s1", "main": {"type": "FeatureCollection",
                "meta": {"length": 1935, "duration": 1200},
                "features": [{"type": "Feature", "properties": {"times": [$times]},
                    "geometry": {"type": "LineString", "coordinates": [$coordinates]}}]}}]}}"""
        return ObjectMappers.getSharedMapper().readValue(json, Track::class.java)
    }
}
