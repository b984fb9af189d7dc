package ui

import android.content.Context
import app.extensions.GeocodeUtils
import app.geo.TourPlannerViewModel
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData

/**
 * Snippets for what the map shows that is no content object.
 */
object SnippetFactory {

    const val SEGMENT_POINT_ID = "segment_point"

    /** The point found on a segment's line, named by its coordinates. */
    @JvmStatic
    fun fromSegmentPoint(context: Context, match: TourPlannerViewModel.SegmentMatch): OoiSnippet =
        OtherSnippet(
            SEGMENT_POINT_ID,
            GeocodeUtils.formatLocation(match.location(), context),
            match.location(),
            SegmentPointSnippetData(match.segment().id, match.tolerance)
        )
}
