/*
 * Shows one offline map and its actions. The view model supplies the snippet, its data and a busy
 * or deleted state. A broadcast receiver is registered only between onStart and onStop. It picks
 * up download progress, success, cancel and fail broadcasts, keeps the latest one for the shown
 * map and passes every one to the view model. Changes from the view model's LiveData and each
 * broadcast all lead to show(). show() rebinds the views and decides which buttons appear and
 * which are enabled. The static bind() is shared with the map rows of the offline list.
 */
package app.content

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.crop.OfflineMapDetailViewModel
import app.crop.OfflineMapDetailViewModel.DetailState
import app.extensions.registerNotExported
import app.fragments.MapSnapshotBitmapLoader
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.offline.LocalOfflineMaps
import com.zendelix.showcase.offline.OfflineDownloadState
import com.zendelix.thueringerwald.R

/**
 * One offline map: a snapshot of its area, and whether this device holds its tiles or how far
 * their download has come. It can be downloaded, renamed, deleted from this device, or deleted.
 */
class OfflineMapDetailFragment : ModuleFragment() {

    /**
     * The view model is created in onCreate, before onStart registers the receiver, so the
     * receiver and the click handlers can always use it.
     */
    private lateinit var viewModel: OfflineMapDetailViewModel
    /**
     * Holds the latest download broadcast for the selected map. It is null until one arrives, and
     * then the status text comes from the map data alone.
     */
    private var download: OfflineDownloadState? = null

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = OfflineDownloadState.from(intent)
            // Only broadcasts for this map change the shown status, but the view model hears about
            // every map's download.
            if (state.offlineMapId == viewModel.getSelectedId()) download = state
            viewModel.onOfflineDownloadStateChanged(state)
            // show() returns at once when there is no view or no data yet, so a broadcast that
            // arrives early is harmless.
            show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider keeps the view model across configuration changes. initialize still
        // runs on every onCreate with the fragment's arguments.
        viewModel = ViewModelProvider(this)[OfflineMapDetailViewModel::class.java]
        viewModel.initialize(arguments)
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.fragment_offline_map_detail, container, false)
        view.findViewById<View>(R.id.offline_map_download)?.setOnClickListener {
            // Tapping does nothing until the snippet data has loaded, and the download starts only
            // when getDownload() also returns a value.
            val map = viewModel.getSnippetAndData().value?.second?.offlineMap ?: return@setOnClickListener
            viewModel.getDownload()?.let { LocalOfflineMaps.download(requireActivity().application, map, it) }
        }
        view.findViewById<View>(R.id.offline_map_rename)?.setOnClickListener { showRenameDialog() }
        view.findViewById<View>(R.id.offline_map_delete_tiles)?.setOnClickListener { viewModel.removeLocalMap() }
        view.findViewById<View>(R.id.offline_map_delete)?.setOnClickListener { viewModel.deleteMap() }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every data change rebinds the whole view. The DELETED state leaves the screen instead.
        viewModel.getSnippetAndData().observe(viewLifecycleOwner) { show() }
        viewModel.getState().observe(viewLifecycleOwner) { state ->
            if (state == DetailState.DELETED) onNavigationBack() else show()
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            listOf(OfflineDownloadState.ACTION_PROGRESS, OfflineDownloadState.ACTION_SUCCESS,
                OfflineDownloadState.ACTION_CANCEL, OfflineDownloadState.ACTION_FAIL).forEach { addAction(it) }
        }
        // Registration must stay paired with the unregister call in onStop. While stopped,
        // broadcasts are not received.
        requireContext().registerNotExported(downloadReceiver, filter)
    }

    override fun onStop() {
        requireContext().unregisterReceiver(downloadReceiver)
        super.onStop()
    }

    private fun show() {
        val view = view ?: return
        val (snippet, data) = viewModel.getSnippetAndData().value ?: return
        bind(this, view, snippet, data, download)
        // A null state counts as idle. Only BUSY disables rename and delete.
        val idle = viewModel.getState().value != DetailState.BUSY
        val downloading = download?.action == OfflineDownloadState.ACTION_PROGRESS
        // Download shows only when there is no local map id, the view model offers a download, and
        // the latest broadcast is not progress. For example, after ACTION_FAIL or ACTION_CANCEL it
        // appears again.
        view.findViewById<View>(R.id.offline_map_download)?.visibility =
            if (data.localOfflineMapId == null && viewModel.getDownload() != null && !downloading) View.VISIBLE else View.GONE
        // Removing the tiles from this device is offered only when a local map id exists.
        view.findViewById<View>(R.id.offline_map_delete_tiles)?.visibility = if (data.localOfflineMapId != null) View.VISIBLE else View.GONE
        listOf(R.id.offline_map_rename, R.id.offline_map_delete).forEach { view.findViewById<View>(it)?.isEnabled = idle }
    }

    private fun showRenameDialog() {
        // The field starts with the current title. OK passes whatever is typed, empty text
        // included, to renameMap.
        val title = EditText(requireContext()).apply { setText(viewModel.getSnippetAndData().value?.first?.title) }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.offline_maps__rename)
            .setView(title)
            .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.renameMap(title.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * The snippet is stored under this key. "module_title" carries the screen title.
         */
        private const val ARG_SNIPPET = "ooi_snippet"

        @JvmStatic
        fun newInstance(snippet: OtherSnippet): OfflineMapDetailFragment = OfflineMapDetailFragment().apply {
            arguments = Bundle().apply {
                BundleUtils.put(this, ARG_SNIPPET, snippet)
                putString("module_title", snippet.title)
            }
        }

        /** Shows the map's snapshot, title and where its tiles stand in the views of an offline map. */
        @JvmStatic
        fun bind(fragment: Fragment, view: View, snippet: OtherSnippet, data: OfflineMapSnippetData, download: OfflineDownloadState?) {
            // Uses getString on the given fragment, so bind works for both the detail screen and
            // the list rows.
            view.findViewById<TextView>(R.id.offline_map_title)?.text = snippet.title
            // Status priority is a running download, then a failed one, then a local copy, else
            // not downloaded. For example, a progress broadcast shows its progress even when a
            // local id exists.
            view.findViewById<TextView>(R.id.offline_map_status)?.text = when {
                download?.action == OfflineDownloadState.ACTION_PROGRESS -> fragment.getString(R.string.offline_maps__progress, download.progress)
                download?.action == OfflineDownloadState.ACTION_FAIL -> fragment.getString(R.string.offline_maps__failed)
                data.localOfflineMapId != null -> fragment.getString(R.string.offline_maps__downloaded)
                else -> fragment.getString(R.string.offline_maps__not_downloaded)
            }
            // Views without a thumbnail stop here, after the texts have been set.
            val thumbnail = view.findViewById<ImageView>(R.id.offline_map_thumbnail) ?: return
            val uri = MapSnapshotBitmapLoader.fromOfflineMap(fragment.requireContext(), data.offlineMap)
            // Without a snapshot URI the image is cleared rather than left showing an earlier
            // picture.
            if (uri != null) OAGlide.with(fragment).load(PluggableBitmapData(uri.toString())).into(thumbnail)
            else thumbnail.setImageDrawable(null)
        }
    }
}
