/*
 * Shows a progress dialog while DocumentViewModel fetches a file for either a Document or a Uri
 * from the arguments, then hands the file to another app for viewing. When the file arrives it is
 * exposed as a FileProvider content Uri with read permission granted and opened with ACTION_VIEW.
 * A null file shows a connection toast, and a missing viewer shows a different toast. The dialog
 * dismisses itself after either outcome.
 */
package app.fragments

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.crop.DocumentViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.BundleUtils
import app.dialogs.AppDialogFragment
import java.io.File
import app.binding.ModuleLayoutBinding

class OpenDocumentFragment : AppDialogFragment() {

    private lateinit var viewModel: DocumentViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(DocumentViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val document = arguments?.run { BundleUtils.getDocument(this, KEY_ARG_DOCUMENT) }
        val uri = arguments?.run { getParcelable<Uri>(KEY_ARG_URI) }

        // A Document takes precedence when both arguments are present.
        val liveData = if (document != null) {
            viewModel.getDocumentFile(document)
        } else if (uri != null) {
            viewModel.getFileFromUri(uri)
        } else {
            throw IllegalArgumentException("Fragment must not be started without arguments")
        }

        liveData.observe(observerLifecycleOwner()) { file ->
            openFile(file)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The back key cancels, but an outside tap does not.
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ModuleLayoutBinding
            .inflate(com.zendelix.thueringerwald.R.layout.fragment_progress_dialog, inflater, container)
            .root
    }

    @Suppress("DEPRECATION")
    private fun openFile(file: File?) {
        if (file == null) {
            Toast.makeText(requireContext(), R.string.no_server_connect, Toast.LENGTH_SHORT).show()
        } else {
            // The authority must match a FileProvider declared for the app. FileProvider throws
            // IllegalArgumentException for a file outside its configured paths.
            val uri = FileProvider.getUriForFile(
                requireContext(),
                "com.example.trails.files",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // resolveActivity is null when no installed app handles the type. This check keeps
            // startActivity from throwing ActivityNotFoundException.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(context, R.string.document_no_app, Toast.LENGTH_LONG).show()
            }
        }

        // Runs on every path, so the dialog never stays open after a result.
        dismiss()
    }

    companion object Factory {

        private const val KEY_ARG_DOCUMENT = "argument_document"

        @JvmStatic
        fun newInstance(document: Document) = OpenDocumentFragment().apply {
            arguments = Bundle().apply {
                BundleUtils.put(this, KEY_ARG_DOCUMENT, document)
            }
        }

        private const val KEY_ARG_URI = "argument_uri"

    }

}
