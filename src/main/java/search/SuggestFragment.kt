/*
 * Shows suggestions for a text as a scrolling column of text rows and hands clicks to the parent
 * fragment. search() cancels any running request and asks the suggest API using the types and
 * location stored in the arguments. It then passes typed coordinates plus the answers to show(),
 * which rebuilds every row. The arguments, built by arguments(), are read again on each search,
 * and the busy state goes to the parent through setBusy().
 */
package search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.extensions.GeocodeUtils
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
import com.zendelix.thueringerwald.R
import utils.DimensionUtils

/**
 * The suggest API's answers for a text, for the query's types and location; with coordinates offered,
 * typed ones first and the offer to enter them last. Clicks go to the parent as [Listener].
 */
open class SuggestFragment : BaseFragment() {

    /**
     * Each click is routed by the suggestion's type to one of these, and onBusyStateChanged
     * brackets each request.
     */
    interface Listener {
        fun onBusyStateChanged(fragment: SuggestFragment, busy: Boolean)
        fun onSearchSuggestionClicked(fragment: SuggestFragment, suggestion: SearchSuggestion)
        fun onEnterCoordinatesClicked(fragment: SuggestFragment, suggestion: EnterCoordinatesSuggestion?)
        fun onCoordinateSuggestionClicked(fragment: SuggestFragment, suggestion: CoordinateSuggestion)
        fun onOoiSuggestionClicked(fragment: SuggestFragment, suggestion: OoiSuggestion)
        fun onLocationSuggestionClicked(fragment: SuggestFragment, suggestion: LocationSuggestion)
    }

    private var list: LinearLayout? = null
    /**
     * The latest request; search(), resetResults() and onDestroyView() cancel it before going on.
     */
    private var request: BaseRequest<List<Suggestion>>? = null
    /**
     * Read from the arguments on every use, so arguments must be set, as newInstance() does; a
     * missing key gives false.
     */
    private val coordinates get() = requireArguments().getBoolean(ARG_COORDINATES)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(inflater.context).apply {
            setBackgroundResource(R.color.framework__surface)
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { list = it })
            // Starts with no answers, which still shows the enter-coordinates row when
            // offersEntry() is true.
            show(emptyList())
        }

    override fun onDestroyView() {
        // Cancelled before list is cleared; an answer arriving later finds list null, and show()
        // draws nothing.
        request?.cancel()
        list = null
        super.onDestroyView()
    }

    fun search(text: String) {
        request?.cancel()
        // Coordinates parsed from the text are kept only when the coordinates argument is true,
        // and they go before the API's answers.
        val typed = listOfNotNull(CoordinateSuggestion.parse(text)?.takeIf { coordinates })
        // A blank text sends no request and shows only what was parsed from it.
        if (text.isBlank()) return show(typed)
        val args = requireArguments()
        // Types are stored as raw strings; any that Suggestion.Type.from() cannot map are dropped,
        // and an empty or missing list gives an empty set.
        val query = SuggestQuery.builder().query(text).types(args.getStringArrayList(ARG_TYPES).orEmpty().mapNotNull { Suggestion.Type.from(it) }.toSet())
        // The location is set only when arguments() stored one, that is when the query's latitude
        // was not NaN; the longitude is read under the same key check.
        if (args.containsKey(ARG_LATITUDE)) query.location(args.getDouble(ARG_LATITUDE), args.getDouble(ARG_LONGITUDE))
        // Paired with setBusy(false) in the answer callback or in resetResults().
        setBusy(true)
        request = OAX(requireContext()).contents().suggest(query.build()).also {
            it.async { found ->
                setBusy(false)
                // A null answer counts as no answers, so typed coordinates still show.
                show(typed + found.orEmpty())
            }
        }
    }

    /**
     * Drops the running request and the busy state, and leaves only the enter-coordinates row if
     * one is offered.
     */
    fun resetResults() {
        request?.cancel()
        setBusy(false)
        show(emptyList())
    }

    protected open fun setBusy(busy: Boolean) {
        (parentFragment as? Listener)?.onBusyStateChanged(this, busy)
    }

    /**
     * Open so a subclass can route clicks another way. Without a Listener parent, clicks are
     * ignored, and a suggestion of none of these types falls through the when with no call.
     */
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

    /**
     * Whether show() appends the enter-coordinates row; by default this follows the coordinates
     * argument.
     */
    protected open fun offersEntry() = coordinates

    /**
     * Rebuilds all rows from scratch on each call; the enter-coordinates row, when offered, always
     * comes last.
     */
    private fun show(suggestions: List<Suggestion>) {
        val rows = list ?: return
        rows.removeAllViews()
        // The sides get this full value, and the top and bottom get half of it.
        val padding = DimensionUtils.dpToPx(rows.context, 16f)
        (suggestions + listOfNotNull(EnterCoordinatesSuggestion().takeIf { offersEntry() })).forEach { suggestion ->
            rows.addView(TextView(rows.context).apply {
                setPadding(padding, padding / 2, padding, padding / 2)
                // The else branch names the enter-coordinates row, and any other suggestion type,
                // with the same string.
                text = when (suggestion) {
                    is SearchSuggestion -> suggestion.title
                    is LocationSuggestion -> suggestion.title
                    is OoiSuggestion -> suggestion.title
                    is CoordinateSuggestion -> GeocodeUtils.formatLocation(suggestion.location, context)
                    else -> getString(R.string.tourplanner_enter_coordinates)
                }
                // Each row's listener captures its own suggestion, so a click reports that object.
                setOnClickListener { onSuggestionClicked(suggestion) }
            })
        }
    }

    companion object {
        private const val ARG_TYPES = "types"
        private const val ARG_LATITUDE = "latitude"
        private const val ARG_LONGITUDE = "longitude"
        private const val ARG_COORDINATES = "coordinates"

        /** The query's types and location, and whether coordinates are offered. */
        @JvmStatic
        fun arguments(query: SuggestQuery, coordinates: Boolean): Bundle = Bundle().apply {
            // Types are stored by their raw value so that search() can map them back with
            // Suggestion.Type.from().
            putStringArrayList(ARG_TYPES, ArrayList(query.types.orEmpty().map { it.mRawValue }))
            // A NaN latitude means the query has no location; then neither key is written and
            // search() sends none.
            if (!query.latitude.isNaN()) {
                putDouble(ARG_LATITUDE, query.latitude)
                putDouble(ARG_LONGITUDE, query.longitude)
            }
            putBoolean(ARG_COORDINATES, coordinates)
        }

        /** Texts to search for and a history are not offered in this app. */
        @JvmStatic
        fun newInstance(
            query: SuggestQuery,
            @Suppress("UNUSED_PARAMETER") searchSuggestions: Boolean,
            coordinates: Boolean,
            @Suppress("UNUSED_PARAMETER") history: Boolean,
        ): SuggestFragment = SuggestFragment().apply { arguments = arguments(query, coordinates) }
    }
}
