package com.zendelix.sdk.objects.buddybeacon

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject

/** A position that a user's buddy beacon sent, with its time (ISO 8601). */
public data class BuddyBeaconMessage(val userId: String? = null, val point: ApiLocation? = null, val timestamp: String? = null)

/** A user that may be picked, e.g. as a buddy. */
public data class UserSuggestion(val id: String, val firstName: String? = null, val lastName: String? = null, val primaryImage: IdObject? = null)
