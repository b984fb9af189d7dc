package com.zendelix.sdk.utils.glide

/**
 * What an image loaded by a pluggable bitmap loader is made from: a URI whose scheme picks the
 * loader.
 */
public data class PluggableBitmapData(val uri: String?)
