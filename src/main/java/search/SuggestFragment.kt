package search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendelix.navigation.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.framework.BaseFragment
import utils.DimensionUtils

/**
 * The suggest API's answers for a text as a list, sent with the query's types and location.
 * Coordinates typed as the text come first; the offer to enter coordinates comes last. Clicks
 * go to the parent fragment as [Listener].
 */
open class SuggestFragment : BaseFragment() {

    interface Listener {
        fun onBusyStateChanged(fragment: SuggestFragment, busy: Boolean)
        fun onSearchSuggestionClicked(fragment: SuggestFragment, suggestion: SearchSuggestion)
        fun onEnterCoordinatesClicked(fragment: SuggestFragment, suggestion: EnterCoordinatesSuggestion?)
        fun onCoordinateSuggestionClicked(fragment: SuggestFragment, suggestion: CoordinateSuggestion)
        fun onOoiSuggestionClicked(fragment: SuggestFragment, suggestion: OoiSuggestion)
        fun onLocationSuggestionClicked(fragment: SuggestFragment, suggestion: LocationSuggestion)
    }

    protected var list: LinearLayout? = null
    private var request: BaseRequest<List<Suggestion>>? = null

    private val query: SuggestQuery
        get() {
            val args = requireArguments()
            return SuggestQuery.builder()
                .types(args.getStringArrayList(ARG_TYPES).orEmpty().mapNotNull { Suggestion.Type.from(it) }.toSet())
                .apply { if (args.containsKey(ARG_LATITUDE)) location(args.getDouble(ARG_LATITUDE), args.getDouble(ARG_LONGITUDE)) }
                .build()
        }

    private val offersCoordinates get() = requireArguments().getBoolean(ARG_COORDINATES)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rows = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        list = rows
        show(emptyList())
        return ScrollView(inflater.context).apply {
            setBackgroundResource(com.zendelix.thueringerwald.R.color.framework__surface)
            addView(rows)
        }
    }

    override fun onDestroyView() {
        request?.cancel()
        list = null
        super.onDestroyView()
    }

    /** Asks for the suggestions of the text; a blank text shows none. */
    fun search(text: String) {
        request?.cancel()
        val coordinates = listOfNotNull(CoordinateSuggestion.parse(text).takeIf { offersCoordinates })
        if (text.isBlank()) {
            show(coordinates)
            return
        }
        setBusy(true)
        request = OAX(requireContext()).contents().suggest(query.newBuilder().query(text).build()).also {
            it.async { suggestions ->
                setBusy(false)
                show(coordinates + suggestions.orEmpty())
            }
        }
    }

    fun resetResults() {
        request?.cancel()
        setBusy(false)
        show(emptyList())
    }

    protected open fun setBusy(busy: Boolean) {
        (parentFragment as? Listener)?.onBusyStateChanged(this, busy)
    }

    protected open fun onSuggestionClicked(suggestion: Suggestion) {
        val listener = parentFragment as? Listener ?: return
        when (suggestion) {
            is SearchSuggestion -> listener.onSearchSuggestionClicked(this, suggestion)
            is EnterCoordinatesSuggestion -> listener.onEnterCoordinatesClicked(this, suggestion)
            is CoordinateSuggestion -> listener.onCoordinateSuggestionClicked(this, suggestion)
            is OoiSuggestion -> listener.onOoiSuggestionClicked(this, suggestion)
            is LocationSuggestion -> listener.onLocationSuggestionClicked(this, suggestion)
        }
    }

    protected open fun withOffers(suggestions: List<Suggestion>): List<Suggestion> =
        if (offersCoordinates) suggestions + EnterCoordinatesSuggestion() else suggestions

    private fun show(suggestions: List<Suggestion>) {
        val rows = list ?: return
        rows.removeAllViews()
        val padding = DimensionUtils.dpToPx(rows.context, 16f)
        withOffers(suggestions).forEach { suggestion ->
            rows.addView(TextView(rows.context).apply {
                setPadding(padding, padding / 2, padding, padding / 2)
                text = when (suggestion) {
                    is SearchSuggestion -> suggestion.title
                    is LocationSuggestion -> suggestion.title
                    is OoiSuggestion -> suggestion.title
                    is CoordinateSuggestion -> getString(R.string.tourplanner_coordinates, suggestion.location.latitude, suggestion.location.longitude)
                    else -> getString(R.string.tourplanner_enter_coordinates)
                }
                setOnClickListener { onSuggestionClicked(suggestion) }
            })
        }
    }

    companion object {
        private const val ARG_TYPES = "types"
        private const val ARG_LATITUDE = "latitude"
        private const val ARG_LONGITUDE = "longitude"
        private const val ARG_COORDINATES = "coordinates"

        /** The query's types and location in the arguments. */
        @JvmStatic
        fun arguments(query: SuggestQuery, coordinates: Boolean): Bundle = Bundle().apply {
            putStringArrayList(ARG_TYPES, ArrayList(query.types.orEmpty().map { it.mRawValue }))
            if (!query.latitude.isNaN()) {
                putDouble(ARG_LATITUDE, query.latitude)
                putDouble(ARG_LONGITUDE, query.longitude)
            }
            putBoolean(ARG_COORDINATES, coordinates)
        }

        /** With [coordinates], typed coordinates are offered and so is entering them; texts to search for and a history are not offered here. */
        @JvmStatic
        fun newInstance(
            query: SuggestQuery,
            @Suppress("UNUSED_PARAMETER") searchSuggestions: Boolean,
            coordinates: Boolean,
            @Suppress("UNUSED_PARAMETER") history: Boolean,
        ): SuggestFragment = SuggestFragment().apply { arguments = arguments(query, coordinates) }
    }
}
