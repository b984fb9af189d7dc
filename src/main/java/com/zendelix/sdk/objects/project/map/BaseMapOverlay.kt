package com.zendelix.sdk.objects.project.map

/**
 * Layers that may be shown over a base map.
 */
public class BaseMapOverlay private constructor() {

    public enum class Name { ALERTS }
}
