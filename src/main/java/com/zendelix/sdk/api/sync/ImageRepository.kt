package com.zendelix.sdk.api.sync

import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.BlockRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Image
import java.util.UUID

/**
 * The images the user adds to content, kept on the device and sent to the API server on sync.
 */
public class ImageRepository internal constructor(sdk: OAX) : OoiRepository<Image>(sdk, Type.IMAGES, Image::class.java) {

    /** A new image with a new id of the file at the argument "image_uri"; null without one. */
    override fun newItem(args: Bundle?): Image? {
        val uri = args?.getString(IMAGE_URI) ?: return null
        return Image.builder(UUID.randomUUID().toString()).uri(uri).build()
    }

    /** Stores the images as changed; yields whether there was any to store. */
    public fun createOrUpdateImages(images: Collection<Image>): BaseRequest<Boolean> {
        val items = images.toList()
        return BlockRequest {
            items.forEach { save(it).execute() }
            items.isNotEmpty()
        }
    }

    private companion object {
        const val IMAGE_URI = "image_uri"
    }
}
