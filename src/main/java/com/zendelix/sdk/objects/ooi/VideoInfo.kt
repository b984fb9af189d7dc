package com.zendelix.sdk.objects.ooi

/**
 * The video an image stands for, played from an address outside the API.
 */
public data class VideoInfo(val externalVideoUrl: String? = null)
