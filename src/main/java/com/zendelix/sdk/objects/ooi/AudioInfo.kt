package com.zendelix.sdk.objects.ooi

/**
 * The audio file an image stands for.
 */
public data class AudioInfo(val audioFile: String? = null)
