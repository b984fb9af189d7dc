package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.AudioInfo
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.VideoInfo
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * An image of a content object: the file it comes from (until uploaded), the roles it plays for
 * the object (primary, gallery, ...) and its meta. Two images are equal when their ids are.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Image(
    override val id: String,
    override val title: String? = null,
    override val meta: Meta = Meta(),
    /** The local file of an image not uploaded yet. */
    public val uri: String? = null,
    public val relations: Set<ImageSnippet.Relation> = emptySet(),
    override val category: Category = Category(OoiType.IMAGE.mRawValue),
    override val texts: Texts? = null,
    /** The audio that the image stands for, e.g. a stop of an audio guide. */
    public val audioInfo: AudioInfo? = null,
    public val videoInfo: VideoInfo? = null
) : OoiDetailed() {

    override val type: OoiType
        get() = OoiType.IMAGE

    public fun hasRelation(relation: ImageSnippet.Relation): Boolean = relations.contains(relation)

    public fun newBuilder(): Builder = Builder(id, title, meta, uri, relations, category)

    override fun equals(other: Any?): Boolean = other is Image && other.id == id

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "Image(id=$id, relations=$relations)"

    public class Builder internal constructor(
        private val id: String,
        private var title: String?,
        private var meta: Meta,
        private var uri: String?,
        private var relations: Set<ImageSnippet.Relation>,
        private val category: Category
    ) {
        public fun meta(meta: Meta): Builder = apply { this.meta = meta }
        public fun uri(uri: String?): Builder = apply { this.uri = uri }
        public fun addRelation(relation: ImageSnippet.Relation): Builder = apply { relations = relations + relation }
        public fun build(): Image = Image(id, title, meta, uri, relations, category)
    }

    public companion object {
        @JvmStatic
        public fun builder(id: String): Builder = Builder(id, null, Meta(), null, emptySet(), Category(OoiType.IMAGE.mRawValue))
    }
}
