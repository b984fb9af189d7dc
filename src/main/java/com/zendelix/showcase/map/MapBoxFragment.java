package com.zendelix.showcase.map;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.thueringerwald.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import extensions.LocationExtensionsKt;
import layers.MapLayerPreferences;

/**
 * Holds the map view and hands out {@link MapInteraction}s once the map is ready.
 */
public abstract class MapBoxFragment extends Fragment {

    @Nullable
    private MapboxMap mapboxMap;

    /** The map that was shown last, for the interactions handed out while it was. */
    private MapboxMap lastMap;

    private final List<ResultListener<MapInteraction>> pendingInteractions = new ArrayList<>();

    private final Map<String, LatLng> markers = new LinkedHashMap<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_box_fragment, container, false);
        MapView mapView = view.findViewById(R.id.map_view);
        mapView.getMapAsync(map -> {
            // The view may be gone by the time the map arrives
            if (getView() == view) {
                onMapReady(map);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapboxMap = null;
    }

    /**
     * The map starts at the app's default camera; waiting requests get their interaction.
     */
    protected void onMapReady(@NonNull MapboxMap map) {
        mapboxMap = map;
        lastMap = map;
        map.setCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(Double.parseDouble(getString(R.string.map_default_latitude)),
                        Double.parseDouble(getString(R.string.map_default_longitude))))
                .zoom(getResources().getInteger(R.integer.map_default_zoom))
                .build());

        List<ResultListener<MapInteraction>> listeners = new ArrayList<>(pendingInteractions);
        pendingInteractions.clear();
        for (ResultListener<MapInteraction> listener : listeners) {
            listener.onResult(new MapInteraction(this));
        }
    }

    @Nullable
    protected MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    /**
     * Hands a {@link MapInteraction} to the listener once the map is ready, at once if it is.
     */
    public void requestMapInteraction(@NonNull ResultListener<MapInteraction> resultListener) {
        if (mapboxMap != null) {
            resultListener.onResult(new MapInteraction(this));
        } else {
            pendingInteractions.add(resultListener);
        }
    }

    /**
     * Called when the app hands the map to the user.
     */
    protected abstract void onInteraction();

    public void setMarker(@NonNull String id, @NonNull LatLng position) {
        markers.put(id, position);
        refresh();
    }

    public void removeMarker(@NonNull String id) {
        if (markers.remove(id) != null) {
            refresh();
        }
    }

    @NonNull
    protected Map<String, LatLng> markers() {
        return markers;
    }

    private void refresh() {
        if (mapboxMap != null) {
            mapboxMap.triggerRepaint();
        }
    }

    private void moveCamera(@NonNull LatLng target, double zoom) {
        if (mapboxMap != null) {
            mapboxMap.setCameraPosition(new CameraPosition.Builder(mapboxMap.getCameraPosition()).target(target).zoom(zoom).build());
        }
    }

    /** The camera shows the whole box, zoomed in no closer than 16. */
    private void fitBounds(@NonNull BoundingBox bounds) {
        View view = getView();
        if (mapboxMap == null || view == null) {
            return;
        }
        double zoom0 = 512.0 * getResources().getDisplayMetrics().density;
        double width = Math.abs(bounds.getNorthEast().getLongitude() - bounds.getSouthWest().getLongitude()) / 360.0 * zoom0;
        double height = Math.abs(mercator(bounds.getNorthEast().getLatitude()) - mercator(bounds.getSouthWest().getLatitude())) / (2 * Math.PI) * zoom0;
        // The box takes at most 80% of the map's width and height
        double zoom = Math.log(Math.min(0.8 * view.getWidth() / Math.max(width, 1e-9), 0.8 * view.getHeight() / Math.max(height, 1e-9))) / Math.log(2);
        ApiLocation center = bounds.getCenter();
        moveCamera(new LatLng(center.getLatitude(), center.getLongitude()), Math.min(16.0, zoom));
    }

    private static double mercator(double latitude) {
        double latRad = Math.toRadians(latitude);
        return Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad));
    }

    /**
     * What others may do with the ready map.
     */
    public static final class MapInteraction {

        private final MapBoxFragment fragment;

        MapInteraction(MapBoxFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The app is done with its startup prompts and hands the map to the user.
         */
        public void onInteraction() {
            fragment.onInteraction();
        }

        /** The area the map shows; only the camera's target once the map has no view. */
        @NonNull
        public BoundingBox visibleBounds() {
            View view = fragment.getView();
            MapboxMap map = fragment.mapboxMap != null ? fragment.mapboxMap : fragment.lastMap;
            int width = view != null ? view.getWidth() : 0;
            int height = view != null ? view.getHeight() : 0;
            LatLng southWest = map.getProjection().fromScreenLocation(new PointF(0, height));
            LatLng northEast = map.getProjection().fromScreenLocation(new PointF(width, 0));
            return new BoundingBox(LocationExtensionsKt.toApiLocation(southWest), LocationExtensionsKt.toApiLocation(northEast));
        }

        public void fitBounds(@Nullable BoundingBox bounds) {
            if (bounds != null) {
                fragment.fitBounds(bounds);
            }
        }

        public void moveToCenter(@Nullable ApiLocation center) {
            MapboxMap map = fragment.getMapboxMap();
            if (center != null && map != null) {
                fragment.moveCamera(new LatLng(center.getLatitude(), center.getLongitude()), map.getCameraPosition().zoom);
            }
        }

        public void setOverlayEnabled(@NonNull BaseMapOverlay.Name name, boolean enabled) {
            MapLayerPreferences.Companion.getInstance(fragment.requireActivity().getApplication()).setOverlayEnabled(name, enabled);
            fragment.refresh();
        }

        public void highlightSnippet(@NonNull OoiSnippet snippet) {
            moveToCenter(snippet.getPoint());
        }

        public void zoomToTour(@Nullable Tour tour, boolean animate) {
            if (tour != null) {
                BoundingBox pathBounds = tour.getPath() != null ? tour.getPath().getBbox() : null;
                fitBounds(pathBounds != null ? pathBounds : tour.getBbox());
            }
        }

        /** Metres on the ground per screen pixel at the latitude; 0 while the map has no view. */
        public double metersPerPixel(double latitude) {
            MapboxMap map = fragment.getMapboxMap();
            return map != null ? map.getProjection().getMetersPerPixelAtLatitude(latitude) : 0.0;
        }

        public void setMarker(@NonNull String id, @NonNull ApiLocation location) {
            fragment.setMarker(id, new LatLng(location.getLatitude(), location.getLongitude()));
        }

        public void removeMarker(@NonNull String id) {
            fragment.removeMarker(id);
        }
    }
}
