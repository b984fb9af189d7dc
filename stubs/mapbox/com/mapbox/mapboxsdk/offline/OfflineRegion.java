// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose offline store is native code.
package com.mapbox.mapboxsdk.offline;

import androidx.annotation.NonNull;
import java.io.File;

/**
 * A downloaded map region with the metadata the app stored with it.
 */
public class OfflineRegion {

    private final long id;
    private final byte[] metadata;
    private final File file;

    OfflineRegion(long id, byte[] metadata, File file) {
        this.id = id;
        this.metadata = metadata;
        this.file = file;
    }

    public long getID() {
        return id;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    /**
     * Removes the region from the offline store.
     */
    public void delete(@NonNull OfflineRegionDeleteCallback callback) {
        if (!file.exists() || file.delete()) {
            callback.onDelete();
        } else {
            callback.onError("Cannot delete " + file);
        }
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
