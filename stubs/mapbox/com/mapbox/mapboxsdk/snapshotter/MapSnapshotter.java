// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose map runs in native code.
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Takes a picture of a map region without a view. The picture is a plain bitmap of the asked
 * size in the placeholder map's background colour; it is handed over on the main thread.
 */
public class MapSnapshotter {

    private static final int BACKGROUND_COLOR = Color.rgb(0xE4, 0xEB, 0xD8);

    private final Options options;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapSnapshotter(@NonNull Context context, @NonNull Options options) {
        this.options = options;
    }

    public void start(@NonNull SnapshotReadyCallback callback) {
        start(callback, null);
    }

    public void start(@NonNull final SnapshotReadyCallback callback, @Nullable final ErrorHandler errorHandler) {
        handler.post(() -> {
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
            } catch (IllegalArgumentException e) {
                if (errorHandler != null) {
                    errorHandler.onError(String.valueOf(e.getMessage()));
                }
                return;
            }
            bitmap.eraseColor(BACKGROUND_COLOR);
            callback.onSnapshotReady(new MapSnapshot(bitmap));
        });
    }

    /**
     * A snapshot not yet handed over is dropped.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public static class Options {

        private final int width;
        private final int height;
        @Nullable
        private String styleUri;
        @Nullable
        private LatLngBounds region;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Options withStyle(String uri) {
            styleUri = uri;
            return this;
        }

        public Options withRegion(LatLngBounds region) {
            this.region = region;
            return this;
        }
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(@NonNull MapSnapshot snapshot);
    }

    public interface ErrorHandler {
        void onError(String error);
    }
}
