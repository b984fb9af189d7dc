package app.content

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.offline.OfflineContent
import com.zendelix.thueringerwald.R

/**
 * The content saved for offline use, of one type.
 */
class OfflineModuleFragment : ModuleFragment() {

    private val contentType: OfflineContent.ContentType
        get() = OfflineContent.ContentType.valueOf(requireArguments().getString(ARG_CONTENT_TYPE, OfflineContent.ContentType.MAP.name))

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.offline__text, getString(
            if (contentType == OfflineContent.ContentType.MAP) R.string.offline__maps else R.string.offline__tours
        )))

    companion object {
        private const val ARG_CONTENT_TYPE = "content_type"

        @JvmStatic
        fun newInstance(context: Context, contentType: OfflineContent.ContentType): OfflineModuleFragment =
            OfflineModuleFragment().apply {
                arguments = Bundle().apply {
                    putString("module_title", context.getString(R.string.offline__title))
                    putString(ARG_CONTENT_TYPE, contentType.name)
                }
            }
    }
}
