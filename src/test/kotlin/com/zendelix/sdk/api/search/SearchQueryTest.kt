/*
 * Checks that SearchQuery writes every builder setting as a GET parameter and reads it back
 * through its getters. `url` applies a built query to the builder of a base URL, which also shows
 * how the query removes parameters that the base URL already carries. Further tests cover clearing
 * the bounding box, paging with `newBlockQuery` and dropping unknown keys with `dropUnknown`.
 */
package com.zendelix.sdk.api.search

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.search.SearchType
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SearchQueryTest {

    /**
     * Applies the query to a copy of the base URL, so parameters already in the base URL stay
     * unless the query removes them.
     */
    private fun SearchQuery.url(base: String = "https://api.example/search"): HttpUrl = applyTo(base.toHttpUrl().newBuilder()).build()

    @Test
    fun everySetterIsSentAsAGetParameterAndReadBack() {
        val query = SearchQuery.builder()
            .types(SearchType.TOUR, SearchType.HUT)
            .query("Rennsteig")
            .count(20)
            .startIndex(40)
            .regions("r1", "r2")
            .boundingBox(47.0, 10.0, 48.0, 11.0)
            .suggestType(SearchQuery.SuggestType.CATEGORY)
            .fullyTranslatedLanguages("de", "en")
            .build()!!

        val url = query.url()
        // The types are written in lowercase and joined with commas, in the order they were given.
        assertEquals("tour,hut", url.queryParameter("type"))
        assertEquals("Rennsteig", url.queryParameter("query"))
        assertEquals("20", url.queryParameter("count"))
        assertEquals("40", url.queryParameter("startIndex"))
        assertEquals("r1,r2", url.queryParameter("regions"))
        // The box is written longitude first: west, south, east, north. The builder's arguments
        // 47, 10, 48, 11 come out as 10, 47, 11, 48.
        assertEquals("10.0,47.0,11.0,48.0", url.queryParameter("bbox"))
        assertEquals("category", url.queryParameter("suggestType"))
        assertEquals("de,en", url.queryParameter("fullyTranslatedLangus"))

        assertEquals(setOf(SearchType.TOUR, SearchType.HUT), query.types)
        assertEquals("Rennsteig", query.query)
        assertEquals(20, query.count)
        assertEquals(40, query.startIndex)
        assertEquals(setOf("r1", "r2"), query.regions)
        // The builder arguments become a southwest corner at (47, 10) and a northeast corner at
        // (48, 11).
        assertEquals(BoundingBox(ApiLocation(47.0, 10.0), ApiLocation(48.0, 11.0)), query.boundingBox)
        assertEquals(SearchQuery.SuggestType.CATEGORY, query.suggestType)
        assertEquals(setOf("de", "en"), query.fullyTranslatedLanguages)
    }

    @Test
    fun unsetParametersReadBackAsNothing() {
        val query = SearchQuery.builder().type(SearchType.POI).build()!!

        assertNull(query.suggestType)
        assertNull(query.boundingBox)
        assertNull(query.regions)
        // Only the type parameter is written, so unset values add nothing to the URL.
        assertEquals("type=poi", query.url().query)
    }

    @Test
    fun aNullOrInvalidBoxRemovesTheOneSetBefore() {
        val box = BoundingBox(ApiLocation(47.0, 10.0), ApiLocation(48.0, 11.0))
        // This box is invalid because its first corner lies north of its second.
        val invalid = BoundingBox(ApiLocation(48.0, 10.0), ApiLocation(47.0, 11.0))

        // Setting an invalid box clears the valid box set before it.
        assertNull(SearchQuery.builder().boundingBox(box).boundingBox(invalid).build()!!.boundingBox)
        val cleared = SearchQuery.builder().boundingBox(box).boundingBox(null).build()!!
        assertNull(cleared.boundingBox)
        // a removed parameter is also taken off the URL the query is applied to
        assertNull(cleared.url("https://api.example/search?bbox=1,2,3,4").queryParameter("bbox"))
    }

    @Test
    fun newBlockQueryPagesWithTheSameFilters() {
        val first = SearchQuery.builder().type(SearchType.TOUR).query("Inselsberg").count(10).startIndex(0).build()!!

        // The new block query copies the filters with a new start index and count.
        val next = first.newBlockQuery(10, 10)!!

        assertEquals(10, next.startIndex)
        assertEquals(10, next.count)
        assertEquals("Inselsberg", next.query)
        assertEquals(setOf(SearchType.TOUR), next.types)
        // The original query is not changed.
        assertEquals(0, first.startIndex)
    }

    @Test
    fun dropUnknownKeepsOnlyKnownParametersAndEarlierRemovals() {
        val builder = SearchQuery.builder().query("Schneekopf").count(5).remove("bbox")
        // `set` accepts a key that the query does not know.
        builder.set("sessionId", "abc")

        // `dropUnknown` removes the unknown key but keeps the earlier `remove("bbox")`.
        val query = builder.dropUnknown().build()!!

        val url = query.url("https://api.example/search?sessionId=old&bbox=1,2,3,4")
        assertEquals("Schneekopf", url.queryParameter("query"))
        assertEquals("5", url.queryParameter("count"))
        // The recorded removal takes the base URL's bbox off.
        assertNull(url.queryParameter("bbox"))
        // dropped, but not recorded as removed: a value that the URL already had stays
        assertEquals("old", url.queryParameter("sessionId"))
    }
}
