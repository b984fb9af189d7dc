package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Metrics

/**
 * A recorded track.
 */
public data class Track(
    val id: String,
    val title: String? = null,
    val category: Category? = null,
    val metrics: Metrics? = null,
    val path: TourPath? = null
)
