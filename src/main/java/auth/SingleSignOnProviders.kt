package auth

import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider

/**
 * The single sign-on providers a login may offer.
 */
object SingleSignOnProviders {

    @JvmStatic
    fun of(vararg providers: SingleSignOnProvider): Set<SingleSignOnProvider> = providers.toSet()
}
