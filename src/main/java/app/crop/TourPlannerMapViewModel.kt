package app.crop

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import symbols.TourPlannerSymbols.Symbol

/**
 * What the map shows of a planned tour, each with its symbol, and the point selected on the map;
 * shared by the activity's screens and its map.
 */
class TourPlannerMapViewModel : ViewModel() {

    /** The planner waits for an answer (BUSY), has it (IDLE), or got none (ERROR). */
    enum class LoadState { IDLE, BUSY, ERROR }

    private val snippets = MutableLiveData<Map<OoiSnippet, Symbol>>(emptyMap())
    private val segments = MutableLiveData<Map<Segment, Symbol>>(emptyMap())
    private val originalPaths = MutableLiveData<Map<Tour, Symbol>>(emptyMap())
    private val selection = MutableLiveData<OoiSnippet?>()

    fun snippets(): LiveData<Map<OoiSnippet, Symbol>> = snippets
    fun segments(): LiveData<Map<Segment, Symbol>> = segments
    fun originalPaths(): LiveData<Map<Tour, Symbol>> = originalPaths
    fun selection(): LiveData<OoiSnippet?> = selection

    fun setSnippets(map: Map<OoiSnippet, Symbol>?) = snippets.setValue(map.orEmpty())
    fun setSegments(map: Map<Segment, Symbol>?) = segments.setValue(map.orEmpty())
    fun setOriginalPaths(map: Map<Tour, Symbol>?) = originalPaths.setValue(map.orEmpty())
    fun selectSnippet(snippet: OoiSnippet) = selection.setValue(snippet)
    fun clearSelection() = selection.setValue(null)
}
