// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose map runs in native code.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.camera.CameraPosition;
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
        CameraPosition camera = mapboxMap.getCameraPosition();
        int[] padding = mapboxMap.getPadding();
        double worldSize = TILE_SIZE * mapView.getResources().getDisplayMetrics().density * Math.pow(2.0, camera.zoom);

        // The camera target sits in the middle of the padded area
        double centerX = (padding[0] + mapView.getWidth() - padding[2]) / 2.0;
        double centerY = (padding[1] + mapView.getHeight() - padding[3]) / 2.0;

        double latRad = Math.toRadians(camera.target.getLatitude());
        double targetX = (camera.target.getLongitude() + 180.0) / 360.0 * worldSize;
        double targetY = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * worldSize;

        double x = targetX + point.x - centerX;
        double y = targetY + point.y - centerY;

        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }
}
