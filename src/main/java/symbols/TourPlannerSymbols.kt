package symbols

import android.content.Context
import androidx.core.content.ContextCompat
import app.geo.TourStatistics
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.thueringerwald.R

/**
 * How the map draws a planned tour: points numbered from 1 (waypoints in the accent colour),
 * routed segments in the app's colour and straight ones grey, the original path pale.
 */
object TourPlannerSymbols {

    /** A colour, and the text drawn on a point. */
    data class Symbol(val color: Int, val label: String? = null)

    @JvmStatic
    fun forSnippet(context: Context, index: Int, snippet: OoiSnippet) = Symbol(ContextCompat.getColor(context,
        if (((snippet as? OtherSnippet)?.data as? SegmentSnippetData)?.waypointIconName != null) R.color.customer_colors__accent else R.color.customer_colors__app_bar),
        (index + 1).toString())

    @JvmStatic
    fun forSegment(context: Context, segment: Segment) =
        Symbol(ContextCompat.getColor(context, if (TourStatistics.isBeeline(segment)) R.color.oa_gray_27 else R.color.customer_colors__app_bar))

    @JvmStatic
    fun forOriginalPath(@Suppress("UNUSED_PARAMETER") geoJson: GeoJson) = Symbol(0x80757575.toInt())
}
