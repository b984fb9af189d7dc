// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose offline store is native code.
package com.mapbox.mapboxsdk.offline;

/**
 * What an offline region holds: the tiles of a style over an area.
 */
public interface OfflineRegionDefinition {

    /** How many tiles the region holds. */
    long getTileCount();
}
