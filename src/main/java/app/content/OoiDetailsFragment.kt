package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

/**
 * The details of one content object (tour, POI, hut, ...).
 */
class OoiDetailsFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence? = requireArguments().getString(ARG_TITLE) ?: getString(R.string.ooi_details__title)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val args = requireArguments()
        return textView(container, getString(R.string.ooi_details__text, args.getString(ARG_TYPE), args.getString(ARG_ID)))
    }

    companion object {
        private const val ARG_ID = "ooi_id"
        private const val ARG_TITLE = "ooi_title"
        private const val ARG_TYPE = "ooi_type"
        private const val ARG_SHARE_TOKEN = "share_token"
        private const val ARG_SOURCE = "source"

        /**
         * @param snippet the object's snippet, if the caller has it; gives the title when none is given
         * @param shareToken the token of a shared (not public) object
         * @param source where the user came from
         */
        @JvmStatic
        fun newInstance(id: String, title: String?, type: OoiType?, snippet: OoiSnippet?, shareToken: String?, source: String?): OoiDetailsFragment =
            OoiDetailsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ID, id)
                    putString(ARG_TITLE, title ?: snippet?.title)
                    putString(ARG_TYPE, (type ?: snippet?.type)?.mRawValue)
                    putString(ARG_SHARE_TOKEN, shareToken)
                    putString(ARG_SOURCE, source)
                }
            }
    }
}
