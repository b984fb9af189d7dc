package app.crop

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import symbols.TourPlannerSymbols.Symbol

/**
 * What the map shows of a planned tour: its points, its segments and the path it was made from,
 * each with its symbol, and the point selected on the map. Shared by the activity's screens and its map.
 */
class TourPlannerMapViewModel : ViewModel() {

    /** Whether the planner waits for an answer (BUSY), has it (IDLE), or got none (ERROR). */
    enum class LoadState { IDLE, BUSY, ERROR }

    private val snippets = MutableLiveData<Map<OoiSnippet, Symbol>>(emptyMap())
    private val segments = MutableLiveData<Map<Segment, Symbol>>(emptyMap())
    private val originalPaths = MutableLiveData<Map<Tour, Symbol>>(emptyMap())
    private val selection = MutableLiveData<OoiSnippet?>()

    fun snippets(): LiveData<Map<OoiSnippet, Symbol>> = snippets

    fun segments(): LiveData<Map<Segment, Symbol>> = segments

    fun originalPaths(): LiveData<Map<Tour, Symbol>> = originalPaths

    fun selection(): LiveData<OoiSnippet?> = selection

    fun setSnippets(snippets: Map<OoiSnippet, Symbol>?) {
        this.snippets.value = snippets.orEmpty()
    }

    fun setSegments(segments: Map<Segment, Symbol>?) {
        this.segments.value = segments.orEmpty()
    }

    fun setOriginalPaths(paths: Map<Tour, Symbol>?) {
        originalPaths.value = paths.orEmpty()
    }

    fun selectSnippet(snippet: OoiSnippet) {
        selection.value = snippet
    }

    fun clearSelection() {
        selection.value = null
    }
}
