/*
 * Helpers that read a User's permissions, logon organizations, images, consent settings, display
 * name and membership level. The lookups return null or an empty set when the data is absent, and
 * several of them accept a null User.
 */
package app.extensions

import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User

internal fun User.getContentPermissions(ooiType: OoiType): Set<Permission> =
    permissions?.content?.firstOrNull { it.type == ooiType }?.permissions ?: emptySet()

internal fun User.findLogonOrganization(id: String?) =
    logonOrgs?.firstOrNull { it.id == id }

internal fun User?.findBackgroundImage() =
    this?.images?.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }

internal fun User?.findConsentSetting(consentType: String?, consentKey: String): ConsentSetting? {

    // Attributes whose name equals consentType, ignoring case, are searched first. If none match,
    // including when consentType is null, every attribute is searched instead.
    val consentAttributes = this
        ?.consentAttributes
        ?.filter { it.name.equals(consentType, true) }
        ?.takeIf { it.isNotEmpty() }
        ?: this?.consentAttributes

    val settings = mutableListOf<ConsentSetting>()
    consentAttributes?.forEach {
        it.sections.forEach { consentSection ->
            consentSection.options.forEach { consentOption ->
                consentOption.settings.forEach { consentSetting ->
                    if (consentSetting.key == consentKey) {
                        settings.add(consentSetting)
                    }
                }
            }
        }
    }

    // The first setting found with the key wins, in attribute, section and option order. Later
    // duplicates are ignored, and no match gives null.
    return settings.firstOrNull()
}

internal fun User?.findProfileImage() =
    this?.images?.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_PROFILE) }

/**
 * A non-empty title wins; otherwise an empty name part drops out. For example, firstName "Ann"
 * with an empty lastName gives "Ann", and both present give "Ann Lee". If both are empty,
 * firstName itself is returned, whether null or empty.
 */
internal fun User?.getDisplayName(): String? =
    when {
        this == null -> null
        !title.isNullOrEmpty() ->
            title
        lastName.isNullOrEmpty() ->
            firstName
        firstName.isNullOrEmpty() ->
            lastName
        else ->
            "$firstName $lastName"
    }

fun Membership.isProPlusUser(): Boolean = level > 1

/** Whether the user may download maps for offline use: a pro member. */
internal val User.isEligibleForDownloads: Boolean
    get() = membership?.isProUser == true
