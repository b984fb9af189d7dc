package utils

import android.content.Context
import kotlin.math.roundToInt

/**
 * A dimension of the resources (already in pixels of this screen) as whole pixels, as
 * Resources.getDimensionPixelSize rounds it: a dimension that is not 0 is at least one pixel.
 */
fun dimensionToPixels(@Suppress("UNUSED_PARAMETER") context: Context, dimension: Float): Float =
    if (dimension == 0f) 0f else maxOf(1, dimension.roundToInt()).toFloat()
