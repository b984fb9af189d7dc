package com.zendelix.sdk.objects.geojson.edit

/**
 * One part of an edited tour path.
 */
public open class Segment
