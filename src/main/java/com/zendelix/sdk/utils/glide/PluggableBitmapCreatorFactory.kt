/*
 * Keeps an ordered list of PluggableBitmapLoaders for each application context in a static map,
 * and serves it to Glide as a model loader factory. For each piece of data, the first loader in
 * the list whose canLoad accepts it is used. The Fetcher forwards the request to that loader and
 * turns a null bitmap into a failure. Loaders must be added with addLoader under the same
 * application context that create was given, or lookups find none.
 */
package com.zendelix.sdk.utils.glide

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.zendelix.sdk.ResultListener
import java.io.IOException
import java.util.WeakHashMap

/**
 * Creates bitmaps from [PluggableBitmapData] through the loaders plugged into it: Glide loads such
 * data through the application's loaders, the first that can load it.
 */
public class PluggableBitmapCreatorFactory private constructor(private val context: Context) :
    ModelLoaderFactory<PluggableBitmapData, Bitmap> {

    /** Makes bitmaps for the data it can load. */
    public interface PluggableBitmapLoader {
        public fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean

        /** Reports the bitmap of the asked size, or null when it cannot be made. */
        public fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>)

        public fun cancel()
    }

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PluggableBitmapData, Bitmap> =
        object : ModelLoader<PluggableBitmapData, Bitmap> {
            // No matching loader gives no load data. The cache key is the data itself, so its
            // equality decides cache hits.
            override fun buildLoadData(model: PluggableBitmapData, width: Int, height: Int, options: Options) =
                loaderFor(context, model)?.let { ModelLoader.LoadData(ObjectKey(model), Fetcher(it, model, width, height)) }

            override fun handles(model: PluggableBitmapData): Boolean = loaderFor(context, model) != null
        }

    override fun teardown() {}

    private class Fetcher(
        private val loader: PluggableBitmapLoader,
        private val model: PluggableBitmapData,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            loader.load(model, width, height) { bitmap ->
                if (bitmap != null) callback.onDataReady(bitmap) else callback.onLoadFailed(IOException("No bitmap for ${model.uri}"))
            }
        }

        override fun cleanup() {}

        /**
         * The loader's cancel takes no request, so the loader decides what stops.
         */
        override fun cancel() = loader.cancel()

        override fun getDataClass(): Class<Bitmap> = Bitmap::class.java

        override fun getDataSource(): DataSource = DataSource.LOCAL
    }

    public companion object {
        /**
         * Weak keys let a context's entry go once nothing else holds the context; every access
         * locks the map.
         */
        private val loaders = WeakHashMap<Context, List<PluggableBitmapLoader>>()

        /** Plugs the loader into the application's Glide. */
        @JvmStatic
        public fun addLoader(context: Context, loader: PluggableBitmapLoader) {
            val app = context.applicationContext ?: context
            // Adds by replacing the list, so the order of adding is the search order, and adding a
            // loader twice lists it twice.
            synchronized(loaders) { loaders[app] = loaders[app].orEmpty() + loader }
        }

        internal fun create(context: Context) = PluggableBitmapCreatorFactory(context.applicationContext ?: context)

        /**
         * Only the list is read under the lock; canLoad runs outside it, on a list that addLoader
         * never changes in place.
         */
        private fun loaderFor(context: Context, data: PluggableBitmapData): PluggableBitmapLoader? =
            synchronized(loaders) { loaders[context].orEmpty() }.firstOrNull { it.canLoad(data) }
    }
}
