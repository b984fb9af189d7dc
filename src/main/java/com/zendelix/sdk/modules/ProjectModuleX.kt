package com.zendelix.sdk.modules

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OABase
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ApiRequest
import com.zendelix.sdk.api.HeaderHelper
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.EmergencyNumbers
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.project.map.MapConfiguration
import okhttp3.Request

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

    /** The project's know-how pages with the given tag, e.g. "paywall" for the panels of the pro paywall. */
    public fun knowledgePages(tag: String): BaseRequest<List<KnowledgePage>> =
        ApiRequest<List<KnowledgePage>>(
            sdk,
            { Request.Builder().url(sdk.configuration.apiServer.url("knowledgepages").addQueryParameter("tag", tag).build()).build() },
            ObjectMappers.getSharedMapper().typeFactory.constructCollectionType(List::class.java, KnowledgePage::class.java),
            ApiRequest.noCache()
        ).also { it.owner = sdk }

    /**
     * The project's maps for the logged-in user (the server leaves out those above the user's
     * membership level), cached as the options say.
     */
    public fun mapConfiguration(cachingOptions: CachingOptions): BaseRequest<MapConfiguration> =
        ApiRequest<MapConfiguration>(
            sdk,
            {
                val builder = Request.Builder().url(sdk.configuration.apiServer.url("project/mapconfiguration").build())
                OABase.storedCredentials(sdk.context)?.let {
                    builder.header("Authorization", HeaderHelper.authorizationHeaderValue(it, null)!!)
                }
                builder.build()
            },
            ApiRequest.typeOf(MapConfiguration::class.java),
            cachingOptions
        ).also { it.owner = sdk }

    /** The emergency numbers of the project's region. */
    public fun emergencyNumbers(): BaseRequest<EmergencyNumbers> =
        ApiRequest<EmergencyNumbers>(
            sdk,
            { Request.Builder().url(sdk.configuration.apiServer.url("project/emergencynumbers").build()).build() },
            ApiRequest.typeOf(EmergencyNumbers::class.java)
        ).also { it.owner = sdk }
}
