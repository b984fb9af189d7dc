/*
 * Builds a suggestion query through its builder and checks both the URL parameters it writes and
 * the values it reads back. A second case feeds raw values through set, together with an
 * out-of-range box, and checks what survives into the built query.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.Suggestion
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SuggestQueryTest {

    @Test
    fun buildsEveryParameterAndReadsItBack() {
        // TOUR and SEARCH are removed, and the assertions below expect exactly POI, HUT, REGION
        // and CATEGORY to remain.
        val query = SuggestQuery.builder()
            .types(Suggestion.Type.values().toSet() - Suggestion.Type.TOUR - Suggestion.Type.SEARCH)
            .query("Ober")
            .count(8)
            .location(50.68, 10.72)
            .radius(5000)
            .regionDelta(2)
            .locationBoundingBox(ApiLocation(50.0, 10.0), ApiLocation(51.0, 11.0))
            .build()

        val url = query.applyTo("https://api.example/suggest".toHttpUrl().newBuilder()).build()
        // All chosen types go into one comma-separated type parameter.
        assertEquals("poi,hut,region,category", url.queryParameter("type"))
        assertEquals("50.68", url.queryParameter("lat"))
        assertEquals("10.72", url.queryParameter("lng"))
        // Each corner is written with its second coordinate first, so ApiLocation(50.0, 10.0) and
        // ApiLocation(51.0, 11.0) give 10.0,50.0,11.0,51.0.
        assertEquals("10.0,50.0,11.0,51.0", url.queryParameter("locationBbox"))

        assertEquals(setOf(Suggestion.Type.POI, Suggestion.Type.HUT, Suggestion.Type.REGION, Suggestion.Type.CATEGORY), query.types)
        assertEquals("Ober", query.query)
        assertEquals(8, query.count)
        assertEquals(50.68, query.latitude, 0.0)
        assertEquals(10.72, query.longitude, 0.0)
        assertEquals(5000, query.radius)
        assertEquals(2, query.regionDelta)
        assertEquals(BoundingBox(ApiLocation(50.0, 10.0), ApiLocation(51.0, 11.0)), query.locationBoundingBox)
    }

    @Test
    fun unknownTypesAreDroppedAndAnInvalidBoxClearsTheOldOne() {
        // The second box has latitudes 91 and 92, which are out of range. Instead of keeping the
        // first box, the query ends up with no box at all.
        val builder = SuggestQuery.builder()
            .locationBoundingBox(50.0, 10.0, 51.0, 11.0)
            .locationBoundingBox(91.0, 10.0, 92.0, 11.0)
        // "volcano" names no Suggestion.Type, so it is dropped without an error and only POI is
        // kept.
        builder.set("type", listOf("poi", "volcano"))

        val query = builder.build()

        assertEquals(setOf(Suggestion.Type.POI), query.types)
        assertNull(query.locationBoundingBox)
    }
}
