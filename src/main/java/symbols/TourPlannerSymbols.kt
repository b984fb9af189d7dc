package symbols

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import app.geo.TourPathEditor
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.thueringerwald.R

/**
 * How the map draws a planned tour: numbered points, routed and straight segments, the original path.
 */
object TourPlannerSymbols {

    /** A colour, and the text drawn on a point (null on lines). */
    data class Symbol(@ColorInt val color: Int, val label: String? = null)

    /** Points count from 1; waypoints take the accent colour. */
    @JvmStatic
    fun forSnippet(context: Context, index: Int, snippet: OoiSnippet): Symbol {
        val waypoint = ((snippet as? OtherSnippet)?.data as? SegmentSnippetData)?.waypointIconName != null
        return Symbol(color(context, if (waypoint) R.color.customer_colors__accent else R.color.customer_colors__app_bar), (index + 1).toString())
    }

    /** Straight segments are grey, routed ones take the app's colour. */
    @JvmStatic
    fun forSegment(context: Context, segment: Segment): Symbol =
        Symbol(color(context, if (TourPathEditor.isBeeline(segment)) R.color.oa_gray_27 else R.color.customer_colors__app_bar))

    @JvmStatic
    fun forOriginalPath(@Suppress("UNUSED_PARAMETER") geoJson: GeoJson): Symbol = Symbol(ORIGINAL_PATH_COLOR)

    private const val ORIGINAL_PATH_COLOR = 0x80757575.toInt()

    private fun color(context: Context, id: Int) = ContextCompat.getColor(context, id)
}
