package com.zendelix.sdk.objects.ooi

/**
 * A user's part in a social group or team activity: invited by the group, asking to join
 * (requestor), accepted, and whether the user runs it (admin).
 */
public open class Participant(
    public val id: String,
    private val accepted: Boolean = false,
    private val invited: Boolean = false,
    private val requestor: Boolean = false,
    private val admin: Boolean = false
) {
    public fun isAccepted(): Boolean = accepted

    public fun isInvited(): Boolean = invited

    public fun isRequestor(): Boolean = requestor

    public fun isAdmin(): Boolean = admin
}

public class SocialGroupParticipant(id: String, accepted: Boolean = false, invited: Boolean = false, requestor: Boolean = false, admin: Boolean = false) :
    Participant(id, accepted, invited, requestor, admin)

public class TeamActivityParticipant(id: String, accepted: Boolean = false, invited: Boolean = false, requestor: Boolean = false) :
    Participant(id, accepted, invited, requestor)
