/*
 * Stores SDK objects in a Bundle as JSON strings written by the shared mapper, and parses them
 * back with the same mapper. Each getter gives null both when the key is missing and when the text
 * cannot be read as the requested type. Snippets also store their concrete class name under a
 * second key so reading can pick that class. Lists are read back through Java arrays.
 */
package com.zendelix.sdk.utils

import android.os.Bundle
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * Puts SDK objects into Bundles (as their JSON) and reads them back.
 */
public object BundleUtils {

    @JvmStatic
    public fun put(bundle: Bundle, key: String, document: Document) {
        write(bundle, key, document)
    }

    @JvmStatic
    public fun put(bundle: Bundle, key: String, location: ApiLocation) {
        write(bundle, key, location)
    }

    /** null when the key holds no location. */
    @JvmStatic
    public fun getApiLocation(bundle: Bundle, key: String): ApiLocation? = read(bundle, key, ApiLocation::class.java)

    /** null when the key holds no document. */
    @JvmStatic
    public fun getDocument(bundle: Bundle, key: String): Document? = read(bundle, key, Document::class.java)

    private fun write(bundle: Bundle, key: String, value: Any) {
        // putString replaces any value already under the key.
        bundle.putString(key, ObjectMappers.getSharedMapper().writeValueAsString(value))
    }

    private fun <T> read(bundle: Bundle, key: String, type: Class<T>): T? {
        val json = bundle.getString(key) ?: return null
        return try {
            ObjectMappers.getSharedMapper().readValue(json, type)
        } catch (e: Exception) {
            // Any failure, such as a mismatched type, gives null, so callers cannot tell it apart
            // from a missing key.
            null
        }
    }

    /** Puts the snippet with its class, so [getOoiSnippet] gives back the same kind. */
    @JvmStatic
    public fun put(bundle: Bundle, key: String, snippet: OoiSnippet) {
        write(bundle, key, snippet)
        // E.g. key "poi" also writes "poi.class", holding the snippet's class name.
        bundle.putString("$key.class", snippet.javaClass.name)
    }

    /** null when the key holds no snippet. */
    @JvmStatic
    public fun getOoiSnippet(bundle: Bundle, key: String): OoiSnippet? {
        val json = bundle.getString(key) ?: return null
        return try {
            // Without a class key the base OoiSnippet class is used; an unknown class name throws
            // and ends as null below.
            val type = Class.forName(bundle.getString("$key.class") ?: OoiSnippet::class.java.name)
            // A class that is not an OoiSnippet gives null here rather than a failed cast.
            ObjectMappers.getSharedMapper().readValue(json, type) as? OoiSnippet
        } catch (e: Exception) {
            null
        }
    }

    /** A null rating leaves the key out. */
    @JvmStatic
    public fun put(bundle: Bundle, key: String, ratingInfo: RatingInfo?) {
        // A null rating writes nothing, so an earlier value under the key stays.
        ratingInfo?.let { write(bundle, key, it) }
    }

    @JvmStatic
    public fun getRatingInfo(bundle: Bundle, key: String): RatingInfo? = read(bundle, key, RatingInfo::class.java)

    @JvmStatic
    public fun put(bundle: Bundle, key: String, tour: Tour) {
        write(bundle, key, tour)
    }

    @JvmStatic
    public fun getTour(bundle: Bundle, key: String): Tour? = read(bundle, key, Tour::class.java)

    @JvmStatic
    public fun put(bundle: Bundle, key: String, track: Track) {
        write(bundle, key, track)
    }

    @JvmStatic
    public fun getTrack(bundle: Bundle, key: String): Track? = read(bundle, key, Track::class.java)

    /** No images are put as an empty list. */
    @JvmStatic
    public fun put(bundle: Bundle, key: String, images: List<Image>?) {
        // Null becomes "[]", so getImages then gives an empty list, not null.
        write(bundle, key, images.orEmpty())
    }

    /**
     * Read as an array because a List class literal loses its element type on the JVM, while
     * Array<Image> keeps Image.
     */
    @JvmStatic
    public fun getImages(bundle: Bundle, key: String): List<Image>? = read(bundle, key, Array<Image>::class.java)?.toList()

    @JvmStatic
    public fun putCategories(bundle: Bundle, key: String, categories: List<Category>) {
        // Only id and title go into the new Category objects, so nothing else of the given
        // categories is written.
        write(bundle, key, categories.map { Category(it.id, it.title) })
    }

    @JvmStatic
    public fun getCategories(bundle: Bundle, key: String): List<Category>? =
        read(bundle, key, Array<Category>::class.java)?.toList()
}
