/*
 * Lets Glide load an OAImage: buildLoadData resolves its URL, keys the cache by that URL and hands
 * a Fetcher the request. The Fetcher runs a blocking call on the SDK's HTTP client and passes the
 * body stream to Glide. It closes the body in cleanup and aborts the call on cancel.
 */
package com.zendelix.sdk.utils.glide

import android.content.Context
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.zendelix.sdk.OABase
import com.zendelix.sdk.OAImage
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Loads an [OAImage] from the API server's image URL through the SDK's HTTP client.
 */
internal class OAImageModelLoader(private val context: Context) : ModelLoader<OAImage, InputStream> {

    override fun buildLoadData(model: OAImage, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> {
        val url = model.url(context)
        // Images with the same URL share cache entries.
        return ModelLoader.LoadData(ObjectKey(url.toString()), Fetcher(context, url))
    }

    override fun handles(model: OAImage): Boolean = true

    class Factory(private val context: Context) : ModelLoaderFactory<OAImage, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<OAImage, InputStream> = OAImageModelLoader(context)

        override fun teardown() {}
    }

    private class Fetcher(private val context: Context, private val url: HttpUrl) : DataFetcher<InputStream> {
        /**
         * Volatile so that cancel, called from another thread, sees the call that loadData stored.
         */
        @Volatile
        private var call: Call? = null
        private var body: ResponseBody? = null

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            val call = OABase.httpClient(context).newCall(Request.Builder().url(url).build())
            // Stored before execute so a cancel during the blocking request can abort it; the
            // abort surfaces as an IOException below.
            this.call = call
            try {
                val response = call.execute()
                // Kept so cleanup can close the body after Glide has read the stream.
                body = response.body
                if (response.isSuccessful && body != null) {
                    callback.onDataReady(body!!.byteStream())
                } else {
                    // The body is not handed on here, so the response is closed at once; e.g. a
                    // 404 fails with "HTTP 404 for" followed by the URL.
                    response.close()
                    callback.onLoadFailed(IOException("HTTP ${response.code} for $url"))
                }
            } catch (e: IOException) {
                callback.onLoadFailed(e)
            }
        }

        override fun cleanup() {
            body?.close()
        }

        override fun cancel() {
            call?.cancel()
        }

        override fun getDataClass(): Class<InputStream> = InputStream::class.java

        override fun getDataSource(): DataSource = DataSource.REMOTE
    }
}
