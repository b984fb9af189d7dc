package com.zendelix.sdk.objects.ooi.verbose

import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.UserPermissions
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet

/**
 * A community user with profile, membership, permissions and consents.
 */
public data class User(
    val id: String,
    val title: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val contact: Contact? = null,
    val membership: Membership? = null,
    val permissions: UserPermissions? = null,
    val logonOrgs: List<LogonOrganization>? = null,
    val images: List<ImageSnippet>? = null,
    val consentAttributes: List<ConsentAttribute>? = null
)
