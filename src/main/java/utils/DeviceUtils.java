package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.zendelix.navigation.R;

/**
 * Facts about the device's screen, and the styling of its system bars.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /** The status bar takes the app bar colour, with light icons on a dark colour. */
    public static void applyStatusBarStyle(Window window, Context context) {
        int color = ContextCompat.getColor(context, R.color.customer_colors__app_bar);
        window.setStatusBarColor(color);
        setLightBar(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, ColorUtils.contrastRatio(color, 0xFF000000) > ColorUtils.contrastRatio(color, 0xFFFFFFFF));
    }

    /** The navigation bar takes the bottom bar colour. */
    public static void applyNavigationBarStyle(Window window, Context context) {
        int color = ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar);
        window.setNavigationBarColor(color);
        setLightBar(window, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, ColorUtils.contrastRatio(color, 0xFF000000) > ColorUtils.contrastRatio(color, 0xFFFFFFFF));
    }

    public static int getStatusBarHeight(Context context) {
        return DimensionUtils.statusBarHeight(context);
    }

    /** Whether the app's generated bottom bar colours are used rather than the theme's. */
    public static boolean usesBottomBarColors(Context context) {
        return context.getResources().getBoolean(R.bool.customer_colors__bottom_bar_colored);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A screen at least 600dp wide on its shorter side. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private static void setLightBar(Window window, int flag, boolean light) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | flag : flags & ~flag);
    }
}
