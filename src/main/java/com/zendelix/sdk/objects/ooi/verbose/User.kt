/*
 * Models a community user read from JSON with type information turned off for this class, and
 * changed through a builder whose setters each replace the held user with a copy. Category
 * defaults to one built from the USER raw value, and type is always USER. updateConsentSetting
 * reaches into the nested consent tree to swap single settings.
 */
package com.zendelix.sdk.objects.ooi.verbose

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.UserPermissions
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A community user with profile, membership, permissions and consents. The profile answer names
 * no type, so none is read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public data class User(
    override val id: String,
    override val title: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val contact: Contact? = null,
    val membership: Membership? = null,
    val permissions: UserPermissions? = null,
    val logonOrgs: List<LogonOrganization>? = null,
    override val images: List<Image>? = null,
    val consentAttributes: List<ConsentAttribute>? = null,
    val accountSettings: AccountSettings? = null,
    override val meta: Meta = Meta(),
    override val primaryImage: Image? = null,
    override val category: Category = Category(OoiType.USER.mRawValue)
) : OoiDetailed() {

    override val type: OoiType
        get() = OoiType.USER

    public fun newBuilder(): Builder = Builder(this)

    /** Changes a copy of the user; the gallery is the user's images. */
    public class Builder internal constructor(private var user: User) : OoiDetailedBuilder<User, Builder>() {

        override fun meta(meta: Meta): Builder = apply { user = user.copy(meta = meta) }

        public fun accountSettings(accountSettings: AccountSettings?): Builder = apply { user = user.copy(accountSettings = accountSettings) }

        override fun primaryImage(image: Image?): Builder = apply { user = user.copy(primaryImage = image) }

        /** Puts the setting in place of the one with its key; none changes nothing. */
        public fun updateConsentSetting(setting: ConsentSetting?): Builder = apply {
            // Walks attributes, sections, options and settings and replaces every setting whose
            // key matches, not only the first; e.g. settings keyed a and b, given a new b, become
            // a and the new b. With no consent attributes the value stays null, and an unknown key
            // leaves the contents as they were.
            if (setting != null) user = user.copy(consentAttributes = user.consentAttributes?.map { attribute ->
                attribute.copy(sections = attribute.sections.map { section ->
                    section.copy(options = section.options.map { option ->
                        option.copy(settings = option.settings.map { if (it.key == setting.key) setting else it })
                    })
                })
            })
        }

        override fun addImage(image: Image, replace: Boolean): Builder = apply { user = user.copy(images = user.images.plusImage(image, replace)) }

        override fun removeImage(image: Image): Builder = apply {
            // Drops every image with that id; a null list stays null.
            user = user.copy(images = user.images?.filter { it.id != image.id })
        }

        // Returns the held user as it is; User keeps no state outside its constructor, so no copy
        // is needed.
        override fun build(): User = user
    }
}
