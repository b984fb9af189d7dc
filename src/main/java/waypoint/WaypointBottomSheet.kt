package waypoint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.WaypointIcon
import utils.DimensionUtils

/**
 * Edits a segment's waypoint: its title and description; a deletable one can be removed. The
 * result goes to the parent fragment as [Listener].
 */
class WaypointBottomSheet : BottomSheetDialogFragment() {

    /** The screen that edits the waypoint. */
    enum class Source { TOURPLANNER }

    interface Listener {
        fun onWaypointDeleted(fragment: WaypointBottomSheet, segmentId: String)
        fun onWaypointSaved(fragment: WaypointBottomSheet, segmentId: String?, title: String, icon: WaypointIcon, description: String?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val segmentId = args.getString(ARG_SEGMENT_ID)
        val listener = parentFragment as? Listener
        val title = EditText(inflater.context).apply { hint = getString(R.string.waypoint_title); setText(args.getString(ARG_TITLE)) }
        val description = EditText(inflater.context).apply { hint = getString(R.string.waypoint_description); setText(args.getString(ARG_DESCRIPTION)) }
        val padding = DimensionUtils.dpToPx(inflater.context, 16f)
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(description)
            addView(Button(context).apply {
                setText(R.string.save)
                setOnClickListener {
                    val icon = WaypointIcon(args.getString(ARG_ICON)?.let { WaypointIcon.Name.valueOf(it) } ?: WaypointIcon.Name.FLAG)
                    listener?.onWaypointSaved(this@WaypointBottomSheet, segmentId, title.text.toString(), icon, description.text.toString().ifEmpty { null })
                    dismiss()
                }
            })
            if (args.getBoolean(ARG_DELETABLE) && segmentId != null) {
                addView(Button(context).apply {
                    setText(R.string.delete)
                    setOnClickListener {
                        listener?.onWaypointDeleted(this@WaypointBottomSheet, segmentId)
                        dismiss()
                    }
                })
            }
        }
    }

    companion object {
        private const val ARG_SOURCE = "source"
        private const val ARG_SEGMENT_ID = "segment_id"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_ICON = "icon"
        private const val ARG_DELETABLE = "deletable"

        @JvmStatic
        fun newInstance(
            source: Source,
            segmentId: String,
            title: String?,
            description: String?,
            icon: WaypointIcon.Name?,
            deletable: Boolean = true,
        ): WaypointBottomSheet = WaypointBottomSheet().apply {
            arguments = Bundle().apply {
                putString(ARG_SOURCE, source.name)
                putString(ARG_SEGMENT_ID, segmentId)
                putString(ARG_TITLE, title)
                putString(ARG_DESCRIPTION, description)
                putString(ARG_ICON, icon?.name)
                putBoolean(ARG_DELETABLE, deletable)
            }
        }
    }
}
