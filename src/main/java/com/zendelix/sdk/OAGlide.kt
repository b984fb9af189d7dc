package com.zendelix.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.zendelix.sdk.utils.glide.OAImageModelLoader
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import java.io.InputStream
import java.util.Collections
import java.util.WeakHashMap

/**
 * Glide for the SDK's images: [GlideRequests] load an [OAImage] from the API server.
 */
public object OAGlide {

    private val registered: MutableSet<Glide> = Collections.newSetFromMap(WeakHashMap())

    @JvmStatic
    public fun with(activity: Activity): GlideRequests = GlideRequests(Glide.with(register(activity)))

    @JvmStatic
    public fun with(fragment: Fragment): GlideRequests = GlideRequests(Glide.with(fragment.also { register(it.requireContext()) }))

    @JvmStatic
    public fun with(context: Context): GlideRequests = GlideRequests(Glide.with(register(context)))

    /** Teaches the application's Glide to load OAImages, once. */
    private fun <C : Context> register(context: C): C {
        val glide = Glide.get(context)
        synchronized(registered) {
            if (registered.add(glide)) {
                glide.registry.prepend(
                    OAImage::class.java,
                    InputStream::class.java,
                    OAImageModelLoader.Factory(context.applicationContext ?: context)
                )
                glide.registry.prepend(PluggableBitmapData::class.java, Bitmap::class.java, PluggableBitmapCreatorFactory.create(context))
            }
        }
        return context
    }
}

/**
 * Glide requests of a screen, for the SDK's images and the app's drawables.
 */
public class GlideRequests internal constructor(private val requestManager: RequestManager) {

    public fun load(image: OAImage): RequestBuilder<Drawable> = requestManager.load(image)

    /** A bitmap that a loader plugged into [PluggableBitmapCreatorFactory] makes. */
    public fun load(data: PluggableBitmapData): RequestBuilder<Drawable> = requestManager.load(data)

    /** One of the app's own drawables. */
    public fun load(@DrawableRes resourceId: Int): RequestBuilder<Drawable> = requestManager.load(resourceId)
}
