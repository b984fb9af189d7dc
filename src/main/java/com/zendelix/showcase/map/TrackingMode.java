package com.zendelix.showcase.map;

/**
 * Whether the map's camera follows the device location.
 */
public enum TrackingMode {
    NONE,
    FOLLOW
}
