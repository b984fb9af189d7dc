package com.zendelix.sdk.utils

import android.os.Bundle
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.Document

/**
 * Puts SDK objects into Bundles (as their JSON) and reads them back.
 */
public object BundleUtils {

    @JvmStatic
    public fun put(bundle: Bundle, key: String, document: Document) {
        bundle.putString(key, ObjectMappers.getSharedMapper().writeValueAsString(document))
    }

    /** null when the key holds no document. */
    @JvmStatic
    public fun getDocument(bundle: Bundle, key: String): Document? {
        val json = bundle.getString(key) ?: return null
        return try {
            ObjectMappers.getSharedMapper().readValue(json, Document::class.java)
        } catch (e: Exception) {
            null
        }
    }
}
