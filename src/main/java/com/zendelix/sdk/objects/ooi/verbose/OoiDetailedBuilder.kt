package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.ooi.Meta

/**
 * What the builders of all content objects can change: the meta, the gallery and the primary image.
 */
public abstract class OoiDetailedBuilder<T : OoiDetailed, B : OoiDetailedBuilder<T, B>> {

    public abstract fun meta(meta: Meta): B

    /** null removes the primary image. */
    public abstract fun primaryImage(image: Image?): B

    /** Adds the image to the gallery; one with the same id is replaced when [replace], else kept. */
    public abstract fun addImage(image: Image, replace: Boolean): B

    /** Removes the image with the same id from the gallery. */
    public abstract fun removeImage(image: Image): B

    public abstract fun build(): T

    /** The gallery with the image added, or in place of the one with its id when [replace]. */
    protected fun List<Image>?.plusImage(image: Image, replace: Boolean): List<Image> {
        val images = orEmpty()
        val index = images.indexOfFirst { it.id == image.id }
        return when {
            index < 0 -> images + image
            replace -> images.toMutableList().also { it[index] = image }
            else -> images
        }
    }
}
