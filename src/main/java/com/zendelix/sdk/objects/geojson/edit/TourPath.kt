package com.zendelix.sdk.objects.geojson.edit

/**
 * The path of a tour or track, in segments.
 */
public data class TourPath(val segments: List<Segment>? = null)
