package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The full form of a content object; the API's "type" tells which one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes(
    JsonSubTypes.Type(value = Tour::class, name = "tour"),
    JsonSubTypes.Type(value = Track::class, name = "track"),
    JsonSubTypes.Type(value = Poi::class, name = "poi"),
    JsonSubTypes.Type(value = Hut::class, name = "hut"),
    JsonSubTypes.Type(value = Lodging::class, name = "lodging"),
    JsonSubTypes.Type(value = Gastronomy::class, name = "gastronomy"),
    JsonSubTypes.Type(value = Facility::class, name = "facility"),
    JsonSubTypes.Type(value = Basket::class, name = "basket"),
    JsonSubTypes.Type(value = AvalancheReport::class, name = "avalancheReport")
)
public abstract class OoiDetailed {
    public abstract val id: String
    public abstract val type: OoiType
    public abstract val title: String?
    public abstract val category: Category
    public abstract val meta: Meta

    public open val point: ApiLocation?
        get() = null

    /** A short text that introduces the object. */
    public open val teaserText: String?
        get() = null

    /** The object's descriptions; null when it has none. */
    public open val texts: Texts?
        get() = null

    /** The files attached to the object. */
    public open val documents: List<Document>?
        get() = null

    /** The object's images, e.g. those of its gallery or its audio guide. */
    public open val images: List<Image>?
        get() = null

    /** The image that stands for the object; null when it has none. */
    public open val primaryImage: Image?
        get() = null

    /** The short form of the object. */
    public fun asSnippet(): OoiSnippet = OoiSnippet(id, type, title, point, category)
}
