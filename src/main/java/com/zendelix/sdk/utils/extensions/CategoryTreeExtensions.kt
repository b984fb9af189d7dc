package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree

/** The category of this id in the tree, this one included, depth first; null when there is none. */
public fun CategoryTree.findCategory(id: String): CategoryTree? =
    if (this.id == id) this else categories?.firstNotNullOfOrNull { it.findCategory(id) }
