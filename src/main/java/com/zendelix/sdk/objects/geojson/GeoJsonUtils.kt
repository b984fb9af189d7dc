package com.zendelix.sdk.objects.geojson

/**
 * Helpers for GeoJSON objects.
 */
public object GeoJsonUtils {

    /** The object as a feature collection: a feature becomes its only feature, a geometry a feature without properties. */
    @JvmStatic
    public fun normalize(geoJson: GeoJson): GeoJsonFeatureCollection = when (geoJson) {
        is GeoJsonFeatureCollection -> geoJson
        is GeoJsonFeature -> GeoJsonFeatureCollection.builder().features(listOf(geoJson)).build()
        is LineString -> GeoJsonFeatureCollection.builder().features(listOf(geoJson.asFeature(null))).build()
        else -> GeoJsonFeatureCollection.builder().build()
    }
}
