package app.extensions

import android.app.Application
import android.content.Context

import app.livedata.UserProfileLiveData

import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet

/**
 * Every predicate here compares against true. A null context, a non-Application context or a user
 * missing from participants gives false.
 */
fun SocialGroupSnippet.isParticipantAccepted(context: Context?) =
    findCurrentParticipant(context)?.isAccepted() == true

fun SocialGroupSnippet.isParticipantAdmin(context: Context?) =
    findCurrentParticipant(context)?.isAdmin() == true

fun SocialGroupSnippet.isParticipantInvited(context: Context?) =
    findCurrentParticipant(context)?.isInvited() == true

fun SocialGroupSnippet.isParticipantMember(context: Context?): Boolean {
    val participant = findCurrentParticipant(context) ?: return false
    // && binds tighter than ||, so a member has either accepted or is neither invited nor a
    // requestor. Example: invited and not accepted gives false.
    return participant.isAccepted() || !participant.isInvited() && !participant.isRequestor()
}

fun SocialGroupSnippet.isParticipantRequestor(context: Context?) =
    findCurrentParticipant(context)?.isRequestor() == true

/**
 * Returns the participant infos of the current user or null if the user is not part of the group's participant list.
 *
 * @param context any [Context] instance, needed to get the [RepositoryManager] and the current user from
 *  the [UserProfileLiveData] value.
 */
fun SocialGroupSnippet.findCurrentParticipant(context: Context?): SocialGroupParticipant? {
    val app = context?.applicationContext as? Application ?: return null
    val currentUserId = UserProfileLiveData.getInstance(app).value

    return RepositoryManager
        .instance(context)
        .utils()
        .getObjectByIdIfContained(currentUserId, participants)
}
