package com.zendelix.sdk.objects.ooi

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * What a user may do, per kind of content.
 */
public data class UserPermissions(val content: List<ContentPermissions>? = null)

public data class ContentPermissions(val type: OoiType? = null, val permissions: Set<Permission> = emptySet())
