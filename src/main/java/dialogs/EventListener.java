package dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the local event that a dialog class sends when it closes. Register it with
 * LocalBroadcastManager and {@link #forClass(Class)}.
 */
public abstract class EventListener extends BroadcastReceiver {

    public abstract void onEvent();

    @Override
    public void onReceive(Context context, Intent intent) {
        onEvent();
    }

    public static IntentFilter forClass(Class<?> source) {
        return new IntentFilter(action(source));
    }

    /** Tells the listeners of the given class that its event happened. */
    public static void send(Context context, Class<?> source) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(action(source)));
    }

    private static String action(Class<?> source) {
        return source.getName() + ".EVENT";
    }
}
