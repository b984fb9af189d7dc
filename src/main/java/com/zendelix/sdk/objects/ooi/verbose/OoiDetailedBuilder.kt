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
}
