/*
 * Builds a bottom sheet in code for editing a waypoint's title and description, with the initial
 * values read from the arguments that newInstance writes. Save reports the title, the description
 * and the unchanged icon to the parent fragment when it implements Listener. Delete is added only
 * for deletable sheets. Each button dismisses the sheet after its callback has run.
 */
package waypoint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * Edits a segment's waypoint, its title and description; a deletable one can be removed. The result
 * goes to the parent as [Listener].
 */
class WaypointBottomSheet : BottomSheetDialogFragment() {

    /** The screen that edits the waypoint. */
    enum class Source { TOURPLANNER, TRACK_RECORDER }

    interface Listener {
        fun onWaypointDeleted(fragment: WaypointBottomSheet, segmentId: String)
        fun onWaypointSaved(fragment: WaypointBottomSheet, segmentId: String?, title: String, icon: WaypointIcon, description: String?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val segmentId = args.getString("segment_id")
        // When the parent fragment does not implement Listener, the buttons only dismiss the
        // sheet.
        val listener = parentFragment as? Listener
        val context = inflater.context
        // A null title or description from the arguments shows an empty field with only its hint.
        val title = EditText(context).apply { setHint(R.string.waypoint_title); setText(args.getString("title")) }
        val description = EditText(context).apply { setHint(R.string.waypoint_description); setText(args.getString("description")) }
        fun button(text: Int, click: () -> Unit) = Button(context).apply {
            setText(text)
            setOnClickListener { click(); dismiss() }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            DimensionUtils.dpToPx(context, 16f).let { setPadding(it, it, it, it) }
            addView(title)
            addView(description)
            addView(button(R.string.save) {
                // The icon cannot be edited here. The name from the arguments is passed back as it
                // came, or FLAG when none was given; valueOf throws for a name that is no constant
                // of the enum.
                val icon = WaypointIcon(args.getString("icon")?.let { WaypointIcon.Name.valueOf(it) } ?: WaypointIcon.Name.FLAG)
                // An empty description is reported as null, while an empty title is passed on as
                // an empty string.
                listener?.onWaypointSaved(this@WaypointBottomSheet, segmentId, title.text.toString(), icon, description.text.toString().ifEmpty { null })
            })
            // newInstance defaults deletable to true, so Delete is hidden only when a caller
            // passes false.
            if (args.getBoolean("deletable") && segmentId != null) addView(button(R.string.delete) { listener?.onWaypointDeleted(this@WaypointBottomSheet, segmentId) })
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(source: Source, segmentId: String, title: String?, description: String?, icon: WaypointIcon.Name?, deletable: Boolean = true) =
            WaypointBottomSheet().apply {
                arguments = Bundle().apply {
                    putString("source", source.name)
                    putString("segment_id", segmentId)
                    putString("title", title)
                    putString("description", description)
                    putString("icon", icon?.name)
                    putBoolean("deletable", deletable)
                }
            }
    }
}
