package com.zendelix.navigation

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson

/**
 * Helpers for navigation requests.
 */
object NavigationUtils {

    /** The language for directions when the server lacks the device's: the device's language code. */
    @JvmStatic
    fun fallbackLanguage(context: Context): String = context.resources.configuration.locales[0].language

    /** The units directions are given in: "imperial" in the countries that use miles, else "metric". */
    @JvmStatic
    fun navigationQuantityFormat(context: Context): String? =
        if (context.resources.configuration.locales[0].country in IMPERIAL_COUNTRIES) "imperial" else "metric"

    /** Whether the line crosses itself: two of its pieces that do not follow each other intersect. */
    @JvmStatic
    fun containsCrossingFeatures(geoJson: GeoJson): Boolean {
        val points = geoJson.joinedCoordinates()
        for (i in 0 until points.size - 1) {
            for (j in i + 2 until points.size - 1) {
                if (intersect(points[i], points[i + 1], points[j], points[j + 1])) return true
            }
        }
        return false
    }

    private fun intersect(a: ApiLocation, b: ApiLocation, c: ApiLocation, d: ApiLocation): Boolean {
        val d1 = side(c, d, a)
        val d2 = side(c, d, b)
        val d3 = side(a, b, c)
        val d4 = side(a, b, d)
        return d1 * d2 < 0 && d3 * d4 < 0
    }

    private fun side(p: ApiLocation, q: ApiLocation, r: ApiLocation): Double =
        (q.longitude - p.longitude) * (r.latitude - p.latitude) - (q.latitude - p.latitude) * (r.longitude - p.longitude)

    private val IMPERIAL_COUNTRIES = setOf("US", "LR", "MM")
}
