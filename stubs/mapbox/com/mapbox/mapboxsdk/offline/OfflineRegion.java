// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose offline store is native code.
package com.mapbox.mapboxsdk.offline;

/**
 * A downloaded map region with the metadata the app stored with it.
 */
public class OfflineRegion {

    private final long id;
    private final byte[] metadata;

    OfflineRegion(long id, byte[] metadata) {
        this.id = id;
        this.metadata = metadata;
    }

    public long getID() {
        return id;
    }

    public byte[] getMetadata() {
        return metadata;
    }
}
