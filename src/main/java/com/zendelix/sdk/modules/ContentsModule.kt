/*
 * Fetches content objects, snippets, suggestions, weather forecasts and document files from the
 * API server, each as a request owned by the SDK instance. loadOoi first asks the user's tour and
 * track repositories and goes to the server only when neither holds the id. Extra query parameters
 * set through withQueryParameters reach only that server lookup. Snippet lookups and search share
 * one private builder that maps the answer's items.
 */
package com.zendelix.sdk.modules

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.ApiServer
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.items
import com.zendelix.sdk.api.coroutine.RequestOperation
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.sdk.transform
import java.io.File
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Content objects by id.
 */
public class ContentsModule internal constructor(
    private val sdk: OAX,
    private val extraQueryParameters: Map<String, Any> = emptyMap()
) {

    /** The same module sending these parameters with each request as well. */
    internal fun withQueryParameters(parameters: Map<String, Any>): ContentsModule =
        ContentsModule(sdk, extraQueryParameters + parameters)

    /**
     * The full object: the user's own tour or track as the device holds it, else the server's;
     * null when neither has that id.
     */
    public fun loadOoi(id: String): BaseRequest<OoiDetailed> =
        RepositoryManager.instance(sdk.context).run { tours.load(id) ?: tracks.load(id) }?.transform { it as OoiDetailed } ?: ApiRequest<JsonNode>(
            sdk,
            {
                // Reached only when both the tours and the tracks repository return no request for
                // this id.
                val url = sdk.configuration.apiServer.url("oois/$id")
                // Each extra parameter is added in its toString() form, so a map of lang to de
                // adds lang=de. Kotlin's map plus replaces keys, so parameters merged later by
                // withQueryParameters win over earlier ones of the same name.
                extraQueryParameters.forEach { (name, value) -> url.addQueryParameter(name, value.toString()) }
                // The answer is read as a raw tree, and the object is mapped afterwards from the
                // first entry under items.
                Request.Builder().url(url.build()).build()
            },
            ApiRequest.typeOf(JsonNode::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }.transform { answer ->
            ObjectMappers.getSharedMapper().treeToValue(answer.path("items").path(0), OoiDetailed::class.java)
        }

    /** The snippets of the objects, in the order of the ids; unknown ids are left out. */
    public fun loadSnippets(ids: List<String>): BaseRequest<List<OoiSnippet>> = snippets { it.url("oois/" + ids.joinToString(",")) }

    /** The snippets of the content that the query selects. */
    public fun search(query: SearchQuery): BaseRequest<List<OoiSnippet>> = snippets { query.applyTo(it.url("search")) }

    /** What the suggest API offers for the query: places, content objects and texts to search for. */
    public fun suggest(query: SuggestQuery): BaseRequest<List<Suggestion>> =
        ApiRequest<JsonNode>(sdk, { Request.Builder().url(query.applyTo(sdk.configuration.apiServer.url("suggest")).build()).build() },
            ApiRequest.typeOf(JsonNode::class.java), ApiRequest.noCache())
            .also { it.owner = sdk }
            .transform { answer ->
                answer.path("items").mapNotNull { item ->
                    val title = item.path("title").asText()
                    // get returns null for an absent field, unlike path, so point stays null when
                    // the item has none.
                    val point = item.get("point")?.let { ObjectMappers.getSharedMapper().treeToValue(it, ApiLocation::class.java) }
                    // An item of type search becomes a text suggestion. A location item needs a
                    // point and is dropped by mapNotNull without one. Any other type is read as a
                    // content type with its id and an optional point.
                    when (val type = item.path("type").asText()) {
                        "search" -> SearchSuggestion(title)
                        "location" -> point?.let { LocationSuggestion(title, it) }
                        else -> OoiSuggestion(item.path("id").asText(), OoiType.from(type), title, point)
                    }
                }
            }

    /**
     * Shared by loadSnippets and search. The caller supplies only the URL, built from the API
     * server, and the answer's items are mapped to snippets. No caching option is passed, so the
     * request's default applies.
     */
    private fun snippets(url: (ApiServer) -> HttpUrl.Builder): BaseRequest<List<OoiSnippet>> =
        ApiRequest<JsonNode>(sdk, { Request.Builder().url(url(sdk.configuration.apiServer).build()).build() }, ApiRequest.typeOf(JsonNode::class.java))
            .also { it.owner = sdk }
            .transform { answer -> answer.items(OoiSnippet::class.java) }

    /** The weather forecast for the object's place, by day. */
    public fun loadWeather(ooiId: String): BaseRequest<WeatherForecast> =
        ApiRequest<WeatherForecast>(
            sdk,
            { Request.Builder().url(sdk.configuration.apiServer.url("weather").addQueryParameter("ooiId", ooiId).build()).build() },
            ApiRequest.typeOf(WeatherForecast::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }

    /** Fetches the document's file into the directory. */
    public fun loadDocument(document: Document, directory: File): BaseRequest<File> = object : BaseRequest<File>() {
        // The body is streamed into a file named after the document, or after its id when it has
        // no file name. The directory and its parents are created first, and an existing file of
        // that name is overwritten.
        override fun execute(): File? = RequestOperation(
            sdk.httpClient,
            null,
            Request.Builder().url(sdk.configuration.apiServer.url("documents/${document.id}").build()).build(),
            ApiRequest.noCache()
        ) { body -> File(directory.apply { mkdirs() }, document.fileName ?: document.id).apply { outputStream().use { body.byteStream().copyTo(it) } } }
            .execute()
    }.also { it.owner = sdk }
}
