package com.zendelix.showcase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.api.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the API stand-in, then the app as Android does (the
 * application and the launcher activity from the manifest, with an optional launch intent), and
 * prints what the screen shows. Not part of the test suite; run it through ./start.
 * <p>
 * System properties: start.data (a URL for the intent's data), start.action, start.extras
 * ("key=value" pairs separated by ';').
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        System.setProperty("oa.api.url", server.baseUrl());
        try {
            Intent intent = launchIntent();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
            settle();
            String screen = describe(activity);
            Bitmap picture = draw(activity);
            System.out.println(screen);

            // Time goes on as on a device, e.g. until a splash closes by itself
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            settle();
            String later = describe(activity);
            if (!later.equals(screen)) {
                save(picture, "target/start/launch.png");
                System.out.println("Three seconds later:\n" + later);
                picture = draw(activity);
            }
            save(picture, "target/start/screen.png");
        } finally {
            server.stop();
        }
    }

    private static String describe(MainActivity activity) {
        StringBuilder screen = new StringBuilder();
        Menu bottomBar = activity.bottomNavigationView.getMenu();
        for (int i = 0; i < bottomBar.size(); i++) {
            if (bottomBar.getItem(i).isChecked()) {
                screen.append("Selected bottom bar item: ").append(bottomBar.getItem(i).getTitle()).append('\n');
            }
        }
        screen.append("Fragments on screen:\n");
        listFragments(activity.getSupportFragmentManager(), "  ", screen);
        screen.append("Visible texts:\n");
        for (View window : windows(activity)) {
            listTexts(window, screen);
        }
        return screen.toString();
    }

    /** The windows one over the other, as the device shows them: a dialog dims what lies behind it. */
    private static Bitmap draw(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows(activity)) {
            if (!window.isShown()) {
                continue;
            }
            if (window != decor && (((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(0x99000000);
            }
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        return bitmap;
    }

    /** The activity's window, then the dialogs over it in the order they were opened. */
    private static List<View> windows(MainActivity activity) {
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        windows.remove(activity.getWindow().getDecorView());
        windows.add(0, activity.getWindow().getDecorView());
        return windows;
    }

    private static void save(Bitmap bitmap, String path) throws Exception {
        File png = new File(path);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen image: " + png.getAbsolutePath());
    }

    private static Intent launchIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String action = System.getProperty("start.action", "");
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        }
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            int equals = extra.indexOf('=');
            if (equals > 0) {
                intent.putExtra(extra.substring(0, equals), extra.substring(equals + 1));
            }
        }
        return intent;
    }

    /** Runs the main looper until the app's background work has answered. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void listFragments(FragmentManager manager, String indent, StringBuilder out) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isVisible() || fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                out.append(indent).append(fragment.getClass().getName()).append('\n');
                listFragments(fragment.getChildFragmentManager(), indent + "  ", out);
            }
        }
    }

    private static void listTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listTexts(group.getChildAt(i), out);
            }
        }
    }
}
