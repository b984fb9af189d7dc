/*
 * Lets the user type coordinates and hands the parsed location back to the screen that opened it.
 * When OK is tapped, the text is parsed. If no location comes out, the field shows the hint as its
 * error and the screen stays open. Otherwise the location goes into a bundle under "location".
 * That bundle is posted as a fragment result under the key of the source stored in the arguments,
 * and the screen navigates back.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R
import coordinates.CoordinateSettings

/**
 * Takes typed coordinates and hands them to the screen below as the fragment result of its source
 * (bundle key "location").
 */
class EnterCoordinatesFragment : ModuleFragment() {

    /**
     * Each source names the fragment result key that its listener waits for. Only the tour planner
     * map exists.
     */
    enum class Source(val resultKey: String) { TOUR_PLANNER_MAP("selected_location_for_map") }

    override fun getModuleTitle(): CharSequence = getString(R.string.tourplanner_enter_coordinates)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup) = LinearLayout(inflater.context).apply {
        orientation = LinearLayout.VERTICAL
        val input = EditText(context).apply { setHint(R.string.tourplanner_coordinates_hint) }
        addView(input)
        addView(Button(context).apply {
            setText(R.string.ok)
            setOnClickListener {
                val location = CoordinateSuggestion.parse(input.text.toString())?.location
                    ?: return@setOnClickListener run { input.error = getString(R.string.tourplanner_coordinates_hint) }
                // This needs the "source" argument that newInstance stores. Without that argument
                // the !! throws, and valueOf throws on a name that is not a Source.
                val key = Source.valueOf(requireArguments().getString("source")!!).resultKey
                parentFragmentManager.setFragmentResult(key, Bundle().apply { BundleUtils.put(this, "location", location) })
                onNavigationBack()
            }
        })
    }

    companion object {
        /** The format is decimal degrees, the only one the app offers. */
        @JvmStatic
        fun newInstance(source: Source, @Suppress("UNUSED_PARAMETER") format: CoordinateSettings.Format) =
            EnterCoordinatesFragment().apply { arguments = Bundle().apply { putString("source", source.name) } }
    }
}
