package com.zendelix.showcase.map;

import androidx.annotation.NonNull;

/**
 * The map of the "My map" module.
 */
public class MyMapFragment extends MapBoxFragment {

    @NonNull
    public static MyMapFragment newInstance() {
        return new MyMapFragment();
    }

    @Override
    protected void onInteraction() {
    }
}
