// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose map runs in native code.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a {@link MapView}: its camera, content padding and click listeners.
 */
public final class MapboxMap {

    private final MapView mapView;
    private final Projection projection;
    private final List<OnMapClickListener> onMapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> onMapLongClickListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private final int[] padding = new int[4];

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    @NonNull
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(@NonNull CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        mapView.invalidate();
    }

    /**
     * Insets of the map's content in pixels; the camera target lies in the middle of what is left.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        mapView.invalidate();
    }

    int[] getPadding() {
        return padding;
    }

    @NonNull
    public Projection getProjection() {
        return projection;
    }

    public void triggerRepaint() {
        mapView.invalidate();
    }

    public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(@NonNull OnMapLongClickListener listener) {
        onMapLongClickListeners.add(listener);
    }

    void dispatchLongClick(PointF screenPoint) {
        LatLng point = projection.fromScreenLocation(screenPoint);
        for (OnMapLongClickListener listener : new ArrayList<>(onMapLongClickListeners)) {
            if (listener.onMapLongClick(point)) {
                return;
            }
        }
    }

    /**
     * The first listener that returns true consumes the click.
     */
    boolean dispatchClick(PointF screenPoint) {
        LatLng point = projection.fromScreenLocation(screenPoint);
        for (OnMapClickListener listener : new ArrayList<>(onMapClickListeners)) {
            if (listener.onMapClick(point)) {
                return true;
            }
        }
        return false;
    }

    public interface OnMapClickListener {
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(@NonNull LatLng point);
    }
}
