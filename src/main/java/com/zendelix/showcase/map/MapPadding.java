package com.zendelix.showcase.map;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Insets in pixels that keep the map's content clear of what lies over the map.
 */
public final class MapPadding {

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    /**
     * True when something lies over the bottom edge of the map.
     */
    public final boolean hasBottomInset;

    public MapPadding(int left, int top, int right, int bottom, boolean hasBottomInset) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.hasBottomInset = hasBottomInset;
    }

    /**
     * The padding for the activity alone: the system bars that lie over the map.
     */
    @NonNull
    public static MapPadding forActivity(@NonNull Activity activity) {
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (windowInsets == null) {
            return new MapPadding(0, 0, 0, 0, false);
        }
        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        return new MapPadding(bars.left, bars.top, bars.right, bars.bottom, bars.bottom > 0);
    }
}
