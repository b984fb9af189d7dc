package com.zendelix.sdk.objects.community

/** An answer of the community API: its data. */
public data class CommunityResult<T>(val data: T? = null)
