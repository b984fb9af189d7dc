package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.ModuleFragment
import coordinates.CoordinateSettings

/**
 * Takes coordinates typed in the user's format and hands them, as the fragment result of its
 * source (bundle key "location"), to the screen below.
 */
class EnterCoordinatesFragment : ModuleFragment() {

    enum class Source(val resultKey: String) { TOUR_PLANNER_MAP("selected_location_for_map") }

    override fun getModuleTitle(): CharSequence = getString(R.string.tourplanner_enter_coordinates)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View {
        val input = EditText(inflater.context).apply { hint = getString(R.string.tourplanner_coordinates_hint) }
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(Button(context).apply {
                setText(R.string.ok)
                setOnClickListener {
                    val location = CoordinateSuggestion.parse(input.text.toString())?.location
                    if (location == null) {
                        input.error = getString(R.string.tourplanner_coordinates_hint)
                    } else {
                        val source = Source.valueOf(requireArguments().getString(ARG_SOURCE)!!)
                        parentFragmentManager.setFragmentResult(source.resultKey, Bundle().apply { BundleUtils.put(this, "location", location) })
                        onNavigationBack()
                    }
                }
            })
        }
    }

    companion object {
        private const val ARG_SOURCE = "source"
        private const val ARG_FORMAT = "format"

        @JvmStatic
        fun newInstance(source: Source, format: CoordinateSettings.Format): EnterCoordinatesFragment = EnterCoordinatesFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_SOURCE, source.name)
                putString(ARG_FORMAT, format.name)
            }
        }
    }
}
