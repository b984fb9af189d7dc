/*
 * Converts dp to pixels and looks up system and theme sizes as whole pixels for the context's
 * display. The status and navigation bar heights come from the platform's "dimen" resources found
 * by name. The toolbar height comes from the theme's actionBarSize attribute, with a fixed 56dp
 * when the theme gives none.
 */
package utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Sizes in pixels.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        // At xxhdpi (density 3.0), 16dp gives 48.0 and rounds to 48 px; a result of x.5 rounds up.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int statusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    /** The theme's action bar size. */
    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        // Reached only when the theme does not resolve actionBarSize.
        return dpToPx(context, 56f);
    }

    private static int systemDimension(Context context, String name) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no resource of that name, so that case
        // yields 0 pixels instead of a lookup that would fail.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
