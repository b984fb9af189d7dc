/*
 * Reads a category tree from JSON through the annotated constructor, which passes only id and
 * title up to Category, so icon and map overlays stay null. Builders start empty from builder() or
 * are filled from an existing tree by newBuilder(). Equality adds type, routing and sub-categories
 * to Category's check of class, id and title.
 */
package com.zendelix.sdk.objects.category

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A category with its sub-categories, for one kind of content, and how routes of it are planned.
 */
public class CategoryTree @JsonCreator constructor(
    @JsonProperty("id") id: String,
    @JsonProperty("title") title: String?,
    @JsonProperty("ooiType") public val ooiType: OoiType?,
    @JsonProperty("routing") public val routing: Routing?,
    @JsonProperty("categories") public val categories: List<CategoryTree>?
) : Category(id, title) {

    /**
     * The builder holds this tree's sub-categories list itself, and build() hands that list on to
     * the new tree.
     */
    public fun newBuilder(): Builder = Builder(id, title, ooiType, routing, categories)

    /**
     * Sub-categories compare element by element through this same equals, so two trees are equal
     * only when their whole subtrees are.
     */
    override fun equals(other: Any?): Boolean =
        super.equals(other) && other is CategoryTree && other.ooiType == ooiType && other.routing == routing && other.categories == categories

    /**
     * Leaves out type and routing, which still gives equal trees equal hash codes.
     */
    override fun hashCode(): Int = super.hashCode() * 31 + (categories?.hashCode() ?: 0)

    public class Builder internal constructor(
        private var id: String?,
        private var title: String?,
        private var ooiType: OoiType?,
        private var routing: Routing?,
        private var categories: List<CategoryTree>?
    ) {
        public fun id(id: String): Builder = apply { this.id = id }
        public fun title(title: String?): Builder = apply { this.title = title }
        public fun ooiType(ooiType: OoiType?): Builder = apply { this.ooiType = ooiType }
        public fun routing(routing: Routing?): Builder = apply { this.routing = routing }
        // Throws NullPointerException when no id was set, as after builder() alone.
        public fun build(): CategoryTree = CategoryTree(id!!, title, ooiType, routing, categories)
    }

    /** The routing profile for routes of this category and its speeds in km/h. */
    public data class Routing(
        val routingProfile: String? = null,
        val categoryName: String? = null,
        val speed: Speed = Speed()
    )

    /** NaN where the category names no speed. */
    public data class Speed(val default: Double = Double.NaN)

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(null, null, null, null, null)
    }
}
