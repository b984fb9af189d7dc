/*
 * Shows the inherited suggestion list below a panel whose toolbar holds a text field, and each
 * edit of the field runs a new suggest search. A tapped suggestion is routed by its kind to the
 * matching method of the parent fragment's Listener. If the parent does not implement Listener,
 * picks and close requests do nothing. The arguments carry the suggest query and the coordinate
 * flag from the superclass's arguments(), plus the field hint.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.framework.BaseFragment
import search.SuggestFragment
import ui.ViewUtils

/**
 * Picks a place, a content object or typed coordinates from the suggestions for the text of its own
 * field; the choice goes to the parent as [Listener].
 */
class SuggestPickerFragment : SuggestFragment() {

    interface Listener {
        fun onLocationPicked(fragment: SuggestPickerFragment, suggestion: LocationSuggestion)
        fun onCoordinatePicked(fragment: SuggestPickerFragment, suggestion: CoordinateSuggestion)
        fun onOoiPicked(fragment: SuggestPickerFragment, suggestion: OoiSuggestion)
        fun onCloseRequested(fragment: BaseFragment)
    }

    /**
     * Looked up on each use, so it is null while detached or when the parent is not a Listener;
     * every call through it is then skipped.
     */
    private val listener get() = parentFragment as? Listener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ViewUtils.createPanel(inflater.context, null) { listener?.onCloseRequested(this) }.apply {
            (getChildAt(0) as Toolbar).addView(EditText(context).apply {
                hint = requireArguments().getString(ARG_HINT)
                doAfterTextChanged { search(it.toString()) }
            }, Toolbar.LayoutParams(-1, -2))
            // Zero height with weight one gives the suggestion list all the height left under the
            // toolbar.
            addView(super.onCreateView(inflater, container, savedInstanceState), LinearLayout.LayoutParams(-1, 0, 1f))
        }

    /**
     * Left empty, so no busy indicator is shown while suggestions load.
     */
    override fun setBusy(busy: Boolean) {}

    override fun offersEntry() = false

    override fun onSuggestionClicked(suggestion: Suggestion) {
        // Suggestions of any other kind are ignored.
        when (suggestion) {
            is LocationSuggestion -> listener?.onLocationPicked(this, suggestion)
            is CoordinateSuggestion -> listener?.onCoordinatePicked(this, suggestion)
            is OoiSuggestion -> listener?.onOoiPicked(this, suggestion)
        }
    }

    companion object {
        private const val ARG_HINT = "hint"

        @JvmStatic
        fun newInstance(query: SuggestQuery, hint: String, @Suppress("UNUSED_PARAMETER") searchSuggestions: Boolean, coordinates: Boolean) =
            SuggestPickerFragment().apply { arguments = arguments(query, coordinates).apply { putString(ARG_HINT, hint) } }
    }
}
