/*
 * Shows a progress dialog while ShareViewModel loads a shareable object by id, then launches a
 * share intent carrying the object's URL and the title from the arguments. Both arguments are
 * written by newInstance, and a missing one throws in onActivityCreated. A null result shows a
 * connection toast instead. Either way the dialog then dismisses itself. A result that arrives
 * after state is saved or after detaching is ignored.
 */
package app.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import app.crop.ShareViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.ShareIntents
import app.dialogs.AppDialogFragment
import app.binding.ModuleLayoutBinding

class ShareDialogFragment : AppDialogFragment() {

    private lateinit var viewModel: ShareViewModel

    private var messageView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ShareViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val id = arguments?.getString(KEY_ARG_ID)
            ?: throw IllegalArgumentException("Must not be started without id argument")
        val title = arguments?.getString(KEY_ARG_TITLE)
            ?: throw IllegalArgumentException("Must not be started without title argument")

        viewModel.loadShareableObject(id).observe(observerLifecycleOwner()) { shareableObject ->
            // Do nothing once the state is saved or the fragment is detached
            if (isStateSaved || isDetached) return@observe
            // dismiss() commits a fragment transaction, which throws once state is saved, and
            // requireContext() throws once the fragment is detached.
            onShareObjectLoaded(title, shareableObject)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Unlike the copy dialog, both the back key and an outside tap cancel the wait.
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ModuleLayoutBinding
            .inflate(com.zendelix.thueringerwald.R.layout.fragment_progress_dialog, inflater, container)
            .also { binding ->
                messageView = binding.findView(com.zendelix.thueringerwald.R.id.message) as TextView?
            }
            .root
    }

    private fun onShareObjectLoaded(title: String, shareableObject: ShareableObject?) {
        if (shareableObject == null) {
            Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
        } else {
            requireContext().let { context ->
                startActivity(ShareIntents.createShareIntent(context, shareableObject.url, title))
            }
        }
        dismiss()
    }

    companion object Factory {

        /**
         * The id and title travel as plain strings under these keys.
         */
        private const val KEY_ARG_ID = "ooi_id"
        private const val KEY_ARG_TITLE = "ooi_title"

        @JvmStatic
        fun newInstance(
            id: String,
            title: String
        ) = ShareDialogFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_ARG_ID, id)
                putString(KEY_ARG_TITLE, title)
            }
        }

    }
}
