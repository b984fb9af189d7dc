package app.content

import com.zendelix.showcase.framework.ContentFragment

/**
 * A page of the project's portal that is made for the app user, e.g. the PRO benefits for the
 * user's membership level given in the URL.
 */
object ContentPage {

    @JvmStatic
    fun create(url: String): ContentFragment = WebViewFragment.newInstance(null, null, url)
}
