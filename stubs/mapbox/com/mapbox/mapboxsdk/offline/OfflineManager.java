// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose offline store is native code.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The offline store, kept as files under the app's files dir:
 * {@code mapbox/offline/regions/<id>.region} holds a region's metadata, {@code <id>.tiles} how many
 * of its tiles are downloaded, and
 * {@code mapbox/offline/ambient/} the tiles cached while browsing.
 *
 * Work runs on one background thread. Results come back on the calling thread's looper, or on
 * the background thread when the caller has no looper.
 */
public class OfflineManager {

    private static final String REGION_SUFFIX = ".region";

    @Nullable
    private static OfflineManager instance;

    private final Context context;
    private final File regionsDir;
    private final File ambientDir;
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "OfflineManager");
        thread.setDaemon(true);
        return thread;
    });

    private OfflineManager(Context context) {
        this.context = context;
        File root = new File(context.getFilesDir(), "mapbox/offline");
        regionsDir = new File(root, "regions");
        ambientDir = new File(root, "ambient");
    }

    /**
     * One manager per application.
     */
    public static synchronized OfflineManager getInstance(@NonNull Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OfflineManager(context.getApplicationContext());
        }
        return instance;
    }

    public void listOfflineRegions(@NonNull final ListOfflineRegionsCallback callback) {
        final Handler handler = callerHandler();
        WORKER.execute(() -> {
            try {
                File[] files = regionsDir.listFiles((dir, name) -> name.endsWith(REGION_SUFFIX));
                if (files == null) {
                    files = new File[0];
                }
                OfflineRegion[] regions = new OfflineRegion[files.length];
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();
                    long id = Long.parseLong(name.substring(0, name.length() - REGION_SUFFIX.length()));
                    regions[i] = new OfflineRegion(id, Files.readAllBytes(files[i].toPath()), files[i]);
                }
                Arrays.sort(regions, (a, b) -> Long.compare(a.getID(), b.getID()));
                deliver(handler, () -> callback.onList(regions));
            } catch (IOException | NumberFormatException e) {
                deliver(handler, () -> callback.onError(String.valueOf(e.getMessage())));
            }
        });
    }

    /**
     * Adds a region with its metadata, none of its tiles downloaded yet.
     */
    public void createOfflineRegion(@NonNull final OfflineRegionDefinition definition, @NonNull final byte[] metadata,
                                    @NonNull final CreateOfflineRegionCallback callback) {
        final Handler handler = callerHandler();
        WORKER.execute(() -> {
            try {
                long id = 1;
                File[] files = regionsDir.listFiles((dir, name) -> name.endsWith(REGION_SUFFIX));
                for (File file : files != null ? files : new File[0]) {
                    String name = file.getName();
                    id = Math.max(id, Long.parseLong(name.substring(0, name.length() - REGION_SUFFIX.length())) + 1);
                }
                regionsDir.mkdirs();
                File file = new File(regionsDir, id + REGION_SUFFIX);
                Files.write(file.toPath(), metadata);
                OfflineRegion region = new OfflineRegion(id, metadata, file);
                region.writeTiles(0, definition.getTileCount());
                deliver(handler, () -> callback.onCreate(region));
            } catch (IOException | NumberFormatException e) {
                deliver(handler, () -> callback.onError(String.valueOf(e.getMessage())));
            }
        });
    }

    /**
     * Deletes the tiles cached while browsing; the downloaded regions stay.
     */
    public void clearAmbientCache(@Nullable final FileSourceCallback callback) {
        final Handler handler = callerHandler();
        WORKER.execute(() -> {
            File[] files = ambientDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete()) {
                        report(handler, callback, "Cannot delete " + file);
                        return;
                    }
                }
            }
            report(handler, callback, null);
        });
    }

    /**
     * Gives unused space back to the file system. A store of plain files keeps none, so this
     * only checks that the store can be opened.
     */
    public void packDatabase(@Nullable final FileSourceCallback callback) {
        final Handler handler = callerHandler();
        WORKER.execute(() -> {
            boolean usable = (regionsDir.isDirectory() || regionsDir.mkdirs())
                    && (ambientDir.isDirectory() || ambientDir.mkdirs());
            report(handler, callback, usable ? null : "Cannot open the offline store");
        });
    }

    private static void report(@Nullable Handler handler, @Nullable FileSourceCallback callback, @Nullable String error) {
        if (callback == null) {
            return;
        }
        if (error == null) {
            deliver(handler, callback::onSuccess);
        } else {
            deliver(handler, () -> callback.onError(error));
        }
    }

    @Nullable
    static Handler callerHandler() {
        Looper looper = Looper.myLooper();
        return looper != null ? new Handler(looper) : null;
    }

    static void deliver(@Nullable Handler handler, Runnable result) {
        if (handler != null) {
            handler.post(result);
        } else {
            result.run();
        }
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public interface FileSourceCallback {
        void onSuccess();

        void onError(@NonNull String message);
    }
}
