// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose offline store is native code.
package com.mapbox.mapboxsdk.offline;

/**
 * Why the download of a region stopped.
 */
public class OfflineRegionError {

    private final String message;

    OfflineRegionError(String message) {
        this.message = message;
    }
}
