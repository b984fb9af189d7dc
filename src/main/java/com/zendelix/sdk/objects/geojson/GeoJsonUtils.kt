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
        is GeoJsonGeometry -> GeoJsonFeatureCollection.builder().features(listOf(geoJson.asFeature(null))).build()
        else -> GeoJsonFeatureCollection.builder().build()
    }

    /** The features, in order, in one collection. */
    @JvmStatic
    public fun merge(features: List<GeoJsonFeature>): GeoJson = GeoJsonFeatureCollection.builder().features(features).build()

    /** Metres along the lines of the object; points add nothing, and separate lines are not joined. */
    @JvmStatic
    public fun length(geoJson: GeoJson): Double = normalize(geoJson).features
        .filter { it.geometry.type == GeoJson.Type.LINE_STRING }
        .sumOf { feature -> feature.joinedCoordinates().zipWithNext { a, b -> a.distanceTo(b).toDouble() }.sum() }
}
