// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose map runs in native code.
package com.mapbox.mapboxsdk.snapshotter;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * The picture a {@link MapSnapshotter} took.
 */
public class MapSnapshot {

    private final Bitmap bitmap;

    MapSnapshot(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @NonNull
    public Bitmap getBitmap() {
        return bitmap;
    }
}
