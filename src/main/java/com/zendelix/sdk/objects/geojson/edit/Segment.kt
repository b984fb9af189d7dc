package com.zendelix.sdk.objects.geojson.edit

import com.zendelix.sdk.objects.geojson.GeoJson

/**
 * One part of an edited tour path.
 */
public open class Segment(
    public val id: String? = null,
    public val main: GeoJson? = null
)
