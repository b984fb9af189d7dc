package app.geometry

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox

/** The box as a closed ring of its corners, counter-clockwise from the south-west. */
fun BoundingBox.toPolygon(): List<ApiLocation> = listOf(
    southWest,
    ApiLocation(southWest.latitude, northEast.longitude),
    northEast,
    ApiLocation(northEast.latitude, southWest.longitude),
    southWest
)
