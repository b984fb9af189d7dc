// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose map runs in native code.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Converts between screen pixels and geographical positions in the Web Mercator projection,
 * with 512 density-independent pixels for the whole world at zoom 0.
 */
public class Projection {

    private static final double TILE_SIZE = 512.0;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    @NonNull
    public LatLng fromScreenLocation(@NonNull PointF point) {
        double worldSize = worldSize();
        double[] origin = origin(worldSize);
        double x = origin[0] + point.x;
        double y = origin[1] + point.y;

        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    /** The screen pixel of the position. */
    @NonNull
    public PointF toScreenLocation(@NonNull LatLng location) {
        double worldSize = worldSize();
        double[] origin = origin(worldSize);
        double[] world = world(location, worldSize);
        return new PointF((float) (world[0] - origin[0]), (float) (world[1] - origin[1]));
    }

    /** Metres on the ground that one screen pixel covers at the latitude. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        return 40_075_016.686 * Math.cos(Math.toRadians(latitude)) / worldSize();
    }

    private double worldSize() {
        return TILE_SIZE * mapView.getResources().getDisplayMetrics().density * Math.pow(2.0, mapboxMap.getCameraPosition().zoom);
    }

    private static double[] world(LatLng location, double worldSize) {
        double latRad = Math.toRadians(location.getLatitude());
        return new double[]{(location.getLongitude() + 180.0) / 360.0 * worldSize,
                (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * worldSize};
    }

    /** The world pixel at the screen's top left corner: the camera target sits in the middle of the padded area. */
    private double[] origin(double worldSize) {
        int[] padding = mapboxMap.getPadding();
        double[] target = world(mapboxMap.getCameraPosition().target, worldSize);
        return new double[]{target[0] - (padding[0] + mapView.getWidth() - padding[2]) / 2.0,
                target[1] - (padding[1] + mapView.getHeight() - padding[3]) / 2.0};
    }
}
