package utils;

import android.graphics.Color;

/**
 * Colour arithmetic on ARGB ints.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour with the given alpha (0-255). */
    public static int withAlpha(int alpha, int color) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static int toOpaque(int color) {
        return withAlpha(255, color);
    }

    /** The WCAG contrast ratio of two opaque colours, from 1 to 21. */
    public static double contrastRatio(int first, int second) {
        double l1 = luminance(first);
        double l2 = luminance(second);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    private static double luminance(int color) {
        return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color));
    }

    private static double channel(int value) {
        double c = value / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
