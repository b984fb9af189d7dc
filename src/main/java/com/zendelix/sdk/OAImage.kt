package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.objects.IdObject
import okhttp3.HttpUrl

/**
 * An image of the API server by its id, and how it is wanted: with transparency (alpha), and
 * scaled to a width keeping its aspect ratio (0 leaves the size to the server).
 */
public data class OAImage(val id: String, val alpha: Boolean = false, val maintainAspectWidth: Int = 0) {

    /** Where the API server serves this image. */
    public fun url(context: Context): HttpUrl {
        val url = OABase(context).configuration.apiServer.url("images").addPathSegment(id)
        if (alpha) url.addQueryParameter("alpha", "true")
        if (maintainAspectWidth > 0) url.addQueryParameter("width", maintainAspectWidth.toString())
        return url.build()
    }

    public class Builder internal constructor(private val id: String) {
        private var alpha = false
        private var maintainAspectWidth = 0

        public fun alpha(alpha: Boolean): Builder = apply { this.alpha = alpha }

        public fun maintainAspectWidth(width: Int): Builder = apply { this.maintainAspectWidth = width }

        public fun build(): OAImage = OAImage(id, alpha, maintainAspectWidth)
    }

    public companion object {
        @JvmStatic
        public fun builder(id: String): Builder = Builder(id)

        /** The image the reference names; none (an empty id) loads nothing and shows the error image. */
        @JvmStatic
        public fun builder(image: IdObject?): Builder = Builder(image?.id ?: "")
    }
}
