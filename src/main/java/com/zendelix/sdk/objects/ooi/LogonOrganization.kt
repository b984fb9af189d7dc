package com.zendelix.sdk.objects.ooi

/**
 * An organization that a user can log on for, with its logo image.
 */
public data class LogonOrganization(val id: String, val title: String? = null, val logoId: String? = null)
