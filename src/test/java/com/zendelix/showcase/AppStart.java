package com.zendelix.showcase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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

            StringBuilder screen = new StringBuilder();
            Menu bottomBar = activity.bottomNavigationView.getMenu();
            for (int i = 0; i < bottomBar.size(); i++) {
                if (bottomBar.getItem(i).isChecked()) {
                    screen.append("Selected bottom bar item: ").append(bottomBar.getItem(i).getTitle()).append('\n');
                }
            }
            screen.append("Fragments on screen:\n");
            List<View> windows = new ArrayList<>();
            windows.add(activity.getWindow().getDecorView());
            listFragments(activity.getSupportFragmentManager(), "  ", screen, windows);
            screen.append("Visible texts:\n");
            for (View window : windows) {
                listTexts(window, screen);
            }
            System.out.println(screen);

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (View window : windows) {
                // A dialog's window is drawn over the activity, centred where it is smaller
                canvas.save();
                canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            File png = new File("target/start/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen image: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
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

    /** Lists the fragments on screen, and adds the windows of the dialogs among them to [windows]. */
    private static void listFragments(FragmentManager manager, String indent, StringBuilder out, List<View> windows) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isVisible()) {
                out.append(indent).append(fragment.getClass().getName()).append('\n');
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    windows.add(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
                }
                listFragments(fragment.getChildFragmentManager(), indent + "  ", out, windows);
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
