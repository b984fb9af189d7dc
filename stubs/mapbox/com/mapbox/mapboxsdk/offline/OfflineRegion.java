// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose offline store is native code.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A map region in the offline store with the metadata the app stored with it. Its tiles file
 * ({@code <id>.tiles} beside the region's file) holds "completed/required" tiles; a download
 * fills it in four steps, each reported to the observer.
 */
public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final long id;
    private final byte[] metadata;
    private final File file;
    private final File tilesFile;
    private volatile int downloadState = STATE_INACTIVE;
    @Nullable
    private OfflineRegionObserver observer;

    OfflineRegion(long id, byte[] metadata, File file) {
        this.id = id;
        this.metadata = metadata;
        this.file = file;
        this.tilesFile = new File(file.getParentFile(), id + ".tiles");
    }

    public long getID() {
        return id;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(@Nullable OfflineRegionObserver observer) {
        this.observer = observer;
    }

    /**
     * STATE_ACTIVE downloads the missing tiles, STATE_INACTIVE stops after the current step.
     */
    public void setDownloadState(int state) {
        if (state == downloadState) {
            return;
        }
        downloadState = state;
        if (state != STATE_ACTIVE) {
            return;
        }
        final Handler handler = OfflineManager.callerHandler();
        OfflineManager.WORKER.execute(() -> {
            try {
                long[] tiles = readTiles();
                for (int step = 1; step <= 4 && downloadState == STATE_ACTIVE; step++) {
                    long completed = Math.max(tiles[0], tiles[1] * step / 4);
                    writeTiles(tiles[0] = completed, tiles[1]);
                    OfflineRegionStatus status = new OfflineRegionStatus(completed, tiles[1]);
                    OfflineManager.deliver(handler, () -> {
                        if (observer != null) {
                            observer.onStatusChanged(status);
                        }
                    });
                }
            } catch (IOException e) {
                OfflineManager.deliver(handler, () -> {
                    if (observer != null) {
                        observer.onError(new OfflineRegionError(String.valueOf(e.getMessage())));
                    }
                });
            }
        });
    }

    /**
     * Removes the region and its tiles from the offline store.
     */
    public void delete(@NonNull OfflineRegionDeleteCallback callback) {
        downloadState = STATE_INACTIVE;
        if ((!file.exists() || file.delete()) && (!tilesFile.exists() || tilesFile.delete())) {
            callback.onDelete();
        } else {
            callback.onError("Cannot delete " + file);
        }
    }

    long[] readTiles() throws IOException {
        String[] parts = new String(Files.readAllBytes(tilesFile.toPath()), StandardCharsets.UTF_8).trim().split("/");
        return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
    }

    void writeTiles(long completed, long required) throws IOException {
        Files.write(tilesFile.toPath(), (completed + "/" + required).getBytes(StandardCharsets.UTF_8));
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
