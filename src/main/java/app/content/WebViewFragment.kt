package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zendelix.showcase.framework.ModuleFragment

/**
 * A web page inside the app, e.g. the account merge page that a token opened.
 */
class WebViewFragment : ModuleFragment() {

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        WebView(container.context).apply {
            webViewClient = WebViewClient()
            requireArguments().getString(ARG_URL)?.let { loadUrl(it) }
        }

    companion object {
        private const val ARG_TOKEN = "token"
        private const val ARG_URL = "url"

        /** @param token the token the page was opened for */
        @JvmStatic
        fun newInstance(token: String?, title: String?, url: String?): WebViewFragment = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TOKEN, token)
                putString("module_title", title)
                putString(ARG_URL, url)
            }
        }
    }
}
