/*
 * Shows a progress dialog that cannot be cancelled while CopyFileViewModel copies each source Uri
 * to its paired destination Uri. The factory stores the sources and destinations as two parallel
 * parcelable lists in the arguments. onActivityCreated pairs them again by index and observes the
 * copy's LiveData. Each emitted list of copied Uris goes to the injected Listener, and then the
 * dialog dismisses itself.
 */
package app.fragments

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.crop.CopyFileViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R
import app.dialogs.AppDialogFragment
import app.binding.ModuleLayoutBinding

class CopyFileDialogFragment : AppDialogFragment() {

    interface Listener {

        fun onFileCopied(fragment: CopyFileDialogFragment, resultUri: Uri?)

    }

    private lateinit var viewModel: CopyFileViewModel

    private var messageView: TextView? = null

    /**
     * Receives the results. If it is null, the results are dropped, but the dialog still
     * dismisses.
     */
    @BaseFragment.InjectListener
    var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CopyFileViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both lists must be present, so a fragment built without the factory fails here.
        val fromUris = arguments?.getParcelableArrayList<Uri>(KEY_ARG_FROM_MULTIPLE_URI)
            ?: throw IllegalArgumentException("missing fromUri: CopyFileDialogFragment should be created via one of the newInstance() methods")
        val toUris = arguments?.getParcelableArrayList<Uri>(KEY_ARG_TO_MULTIPLE_URI)
            ?: throw IllegalArgumentException("missing toUri: CopyFileDialogFragment should be created via one of the newInstance() methods")

        // Pairs each source with the destination at the same index. The factory writes both lists
        // from the same map's keys and values, so their orders line up, e.g. [a, b] and [a2, b2]
        // give {a=a2, b=b2}.
        val uris = fromUris.mapIndexed { index, uri -> Pair(uri, toUris[index]) }.toMap()

        viewModel.copyFiles(uris).observe(observerLifecycleOwner()) { copiedUris ->
            handleFileUris(copiedUris)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The copy cannot be abandoned by back key or outside tap; only the result dismisses the
        // dialog. The fragment's flag is set, as it sets the dialog's from its own.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ModuleLayoutBinding
            .inflate(R.layout.fragment_progress_dialog, inflater, container)
            .also { binding ->
                messageView = binding.findView(R.id.message) as TextView?
            }
            .root
    }

    /**
     * The listener gets one call per entry, passed as is even when an entry is null. For example,
     * [u1, u2] gives two calls, while a null or empty list gives a single call with null. The
     * dialog dismisses only after the calls.
     */
    private fun handleFileUris(fileUris: List<Uri?>?) {
        if (fileUris.isNullOrEmpty()) {
            listener?.onFileCopied(this, null)
        } else {
            fileUris.forEach { uri ->
                listener?.onFileCopied(this, uri)
            }
        }
        dismiss()
    }

    companion object Factory {

        private const val KEY_ARG_FROM_MULTIPLE_URI = "argument_from_multiple_uri"
        private const val KEY_ARG_TO_MULTIPLE_URI = "argument_to_multiple_uri"

        @JvmStatic
        fun newInstanceForUris(uris: Map<Uri, Uri>) = CopyFileDialogFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(KEY_ARG_FROM_MULTIPLE_URI, ArrayList(uris.keys))
                putParcelableArrayList(KEY_ARG_TO_MULTIPLE_URI, ArrayList(uris.values))
            }
        }

        @JvmStatic
        fun newInstance(fromUri: Uri, toUri: Uri) =
            newInstanceForUris(mapOf(Pair(fromUri, toUri)))

    }
}
