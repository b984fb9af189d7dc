package app.extensions

import android.app.Application
import android.content.Context

import app.livedata.UserProfileLiveData

import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.TeamActivityParticipant
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet

/**
 * A null context, a non-Application context, no current user id or no matching participant all
 * give false through the ?: false fallback.
 */
fun TeamActivitySnippet.isParticipantAccepted(context: Context?): Boolean =
    findCurrentParticipant(context)?.isAccepted() ?: false

fun TeamActivitySnippet.isParticipantInvited(context: Context?): Boolean =
    findCurrentParticipant(context)?.isInvited() ?: false

fun TeamActivitySnippet.isCurrentUserAuthor(context: Context?): Boolean {
    val app = context?.applicationContext as? Application ?: return false
    // Without a current user id no author can match, so this returns false early.
    val currentUserId = UserProfileLiveData.getInstance(app).value ?: return false

    return RepositoryManager
        .instance(context)
        .utils()
        .checkObjectIdMatches(currentUserId, meta.author.id)
}

fun TeamActivitySnippet.isParticipantMember(context: Context?): Boolean {
    val participant = findCurrentParticipant(context) ?: return false
    // Same rule as for social groups: accepted, or neither invited nor a requestor. && is
    // evaluated before ||.
    return participant.isAccepted() || !participant.isInvited() && !participant.isRequestor()
}

fun TeamActivitySnippet.isParticipantRequestor(context: Context?): Boolean =
    findCurrentParticipant(context)?.isRequestor() ?: false

/**
 * Returns the participant infos of the current user or null if the user is not part of the activity's participant list.
 *
 * @param context any [Context] instance, needed to get the [RepositoryManager] and the current user from
 *  the [UserProfileLiveData] value.
 */
fun TeamActivitySnippet.findCurrentParticipant(context: Context?): TeamActivityParticipant? {
    val app = context?.applicationContext as? Application ?: return null
    val currentUserId = UserProfileLiveData.getInstance(app).value ?: return null

    return RepositoryManager
        .instance(context)
        .utils()
        .getObjectByIdIfContained(currentUserId, participants)
}
