package app.fragments

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R

/**
 * Offers to plan a route from a file (e.g. a GPX track) that another app opened with this one.
 */
class TourPathEditor : AppDialogFragment() {

    private val uri: Uri get() = requireArguments().getParcelable(ARG_URI)!!

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.file_import__title)
            .setMessage(getString(R.string.file_import__text, uri.lastPathSegment ?: uri.toString()))
            .setPositiveButton(R.string.file_import__open) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW).putExtra(EXTRA_FILE_URI, uri)
                (activity as? BaseFragment.NavigationHost)?.forwardToMenuItem("route_planner", intent)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

    companion object {
        private const val ARG_URI = "uri"

        /** The file's uri in the route planner's intent data. */
        const val EXTRA_FILE_URI = "file_uri"

        @JvmStatic
        fun newInstance(uri: Uri): TourPathEditor = TourPathEditor().apply {
            arguments = Bundle().apply { putParcelable(ARG_URI, uri) }
        }
    }
}
