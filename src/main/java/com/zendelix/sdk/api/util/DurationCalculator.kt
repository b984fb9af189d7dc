package com.zendelix.sdk.api.util

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree

/** How long a line takes in a category. */
public object DurationCalculator {

    /** Seconds along the line at the category's speed; 0 without one. */
    @JvmStatic
    public fun calculateDuration(coordinates: List<ApiLocation>, categoryTree: CategoryTree?): Double {
        val speed = categoryTree?.routing?.speed?.default?.takeIf { it > 0 } ?: return 0.0
        return coordinates.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum() / (speed / 3.6)
    }
}
