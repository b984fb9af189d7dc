package com.zendelix.sdk.objects.geojson

import com.fasterxml.jackson.databind.JsonNode

/**
 * A GeoJSON feature collection.
 */
public data class GeoJson(val features: List<Feature>? = null)

/** A GeoJSON feature: its geometry and free properties (e.g. "times"). */
public data class Feature(val geometry: JsonNode? = null, val properties: JsonNode? = null)
