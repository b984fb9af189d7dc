package com.zendelix.showcase.map

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.content.BaseMapModuleFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import utils.DimensionUtils

/**
 * The card of a point on the map: its title and the actions the screen offers for it. Closing it
 * (e.g. by a tap beside it) tells the screen.
 */
class SnippetCardFragment : BottomSheetDialogFragment() {

    private var mapFragment: MapFragment? = null
    var snippet: OoiSnippet? = null
        private set
    private var closedByTap = true
    private val host get() = parentFragment as? BaseMapModuleFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A snippet is not kept in the saved state: a recreated card closes
        if (snippet == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            DimensionUtils.dpToPx(context, 16f).let { setPadding(it, it, it, it) }
            addView(TextView(context).apply { text = snippet?.title })
            val map = mapFragment ?: return@apply
            snippet?.let { host?.createSnippetActionView(map, it) }?.let { addView(it) }
        }

    /** Closes the card without a tap. */
    fun close() {
        closedByTap = false
        dismissAllowingStateLoss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        snippet?.let { host?.onSnippetClosed(this, it, closedByTap) }
    }

    companion object {
        const val TAG = "map_snippet_fragment"

        @JvmStatic
        fun newInstance(mapFragment: MapFragment, snippet: OoiSnippet) = SnippetCardFragment().apply {
            this.mapFragment = mapFragment
            this.snippet = snippet
        }
    }
}
