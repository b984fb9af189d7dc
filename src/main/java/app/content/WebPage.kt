package app.content

import com.zendelix.showcase.framework.ContentFragment

/**
 * A plain web page inside the app, e.g. the portal's privacy page.
 */
object WebPage {

    @JvmStatic
    fun create(url: String): ContentFragment = WebViewFragment.newInstance(null, null, url)
}
