package com.zendelix.sdk.api.util

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.utils.AscentDescent
import kotlin.math.max
import kotlin.math.min

/** How long a line takes in a category. */
public object DurationCalculator {

    private const val ASCENT_PER_HOUR = 300.0
    private const val DESCENT_PER_HOUR = 500.0

    /**
     * Seconds along the line at the category's speed, with the climbs added as hikers count them:
     * the longer of the times on the flat and for the climbs, plus half the shorter one. 0 without a
     * category speed.
     */
    @JvmStatic
    public fun calculateDuration(coordinates: List<ApiLocation>, categoryTree: CategoryTree?): Double {
        val speed = categoryTree?.routing?.speed?.default?.takeIf { it > 0 } ?: return 0.0
        val length = coordinates.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum()
        val (ascent, descent) = AscentDescent.calculateFor(coordinates)
        val flat = length / 1000 / speed
        val climbs = ascent / ASCENT_PER_HOUR + descent / DESCENT_PER_HOUR
        return (max(flat, climbs) + min(flat, climbs) / 2) * 3600
    }
}
