// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose map runs in native code.
package com.mapbox.mapboxsdk.annotations;

/**
 * A marker on the map. The app only passes markers on to its map listeners; the placeholder map
 * draws none.
 */
public class Marker {
}
