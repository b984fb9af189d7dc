package com.zendelix.sdk.modules

import com.zendelix.sdk.OAX

/**
 * The project's (regional app's) own pages and settings.
 */
public class ProjectModuleX internal constructor(private val sdk: OAX) {

    /** The pages of the project's web portal. */
    public enum class PortalPage(@JvmField public val mRawValue: String) {
        PRIVACY("privacy"),
        TERMS_AND_CONDITIONS("terms"),
        PRO("pro")
    }

    /** E.g. https://<the project's site>/pro.html for the PRO page. */
    public fun portalPageUrl(page: PortalPage): String =
        "https://" + sdk.context.getString(com.zendelix.thueringerwald.R.string.app__associated_site) + "/" + page.mRawValue + ".html"
}
