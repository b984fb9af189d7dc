package com.zendelix.showcase.map;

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
import com.zendelix.thueringerwald.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map view and hands out {@link MapInteraction}s once the map is ready.
 */
public abstract class MapBoxFragment extends Fragment {

    @Nullable
    private MapboxMap mapboxMap;

    private final List<ResultListener<MapInteraction>> pendingInteractions = new ArrayList<>();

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
    }
}
