// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose offline store is native code.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * The tiles of a style that cover the bounds at each zoom level from minZoom to maxZoom.
 */
public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {

    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /** Web Mercator tiles: 2^z columns and rows at zoom z. */
    @Override
    public long getTileCount() {
        long count = 0;
        for (int z = (int) Math.floor(minZoom); z <= (int) Math.floor(maxZoom); z++) {
            long columns = tileX(bounds.getNorthEast().getLongitude(), z) - tileX(bounds.getSouthWest().getLongitude(), z) + 1;
            long rows = tileY(bounds.getSouthWest().getLatitude(), z) - tileY(bounds.getNorthEast().getLatitude(), z) + 1;
            count += columns * rows;
        }
        return count;
    }

    private static long tileX(double longitude, int zoom) {
        return (long) Math.floor((longitude + 180.0) / 360.0 * (1 << zoom));
    }

    private static long tileY(double latitude, int zoom) {
        double rad = Math.toRadians(latitude);
        return (long) Math.floor((1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * (1 << zoom));
    }
}
