package com.zendelix.sdk.objects.project.map

/**
 * A base map whose data the user holds offline: its name, and its title to credit it by.
 */
public data class MapRoyalty(val name: String, val title: String?)
