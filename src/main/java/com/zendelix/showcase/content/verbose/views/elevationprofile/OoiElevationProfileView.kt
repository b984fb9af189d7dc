/*
 * Shows a tour's or track's metrics as text and draws its altitude against the distance along its
 * path. setData and bind both go through show, which fills the summary and stores the positions
 * with their running distances for onDraw and onTouchEvent. setSimplificationEnabled only affects
 * later calls to show. A touch turns its x into a distance and hands the first position at or past
 * that distance to the Callback.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.map.MapFragment
import com.zendelix.thueringerwald.R
import formatting.Formatter
import utils.DimensionUtils

/**
 * A tour's figures, and below them its altitude along its path. A touch on the profile marks the
 * touched point on the map and tells the callback.
 */
class OoiElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Told when a touch starts and ends; marks the touched point on the map. */
    open class Callback(private val fragment: Fragment?) {
        open fun onTouchStarted() {}

        open fun onTouchEnded() {}

        /**
         * By default this marks the touched position under MARKER_ID, but only when the fragment's
         * activity is a MapUiListener.
         */
        open fun onTouched(location: ApiLocation) {
            (fragment?.activity as? MapFragment.MapUiListener)?.requestMapInteraction { it.setMarker(MARKER_ID, location) }
        }
    }

    private val summary = TextView(context).apply { setTextColor(ContextCompat.getColor(context, R.color.framework__text)) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.customer_colors__app_bar); strokeWidth = 4f }
    private var callback: Callback? = null
    private var simplified = true

    private var points: List<ApiLocation> = emptyList()
    private var along: List<Double> = emptyList()

    init {
        orientation = VERTICAL
        // ViewGroups skip onDraw unless this flag is cleared, so without it no profile would be
        // drawn.
        setWillNotDraw(false)
        setBackgroundResource(R.color.framework__surface)
        val padding = DimensionUtils.dpToPx(context, 8f)
        setPadding(padding, padding, padding, padding + DimensionUtils.dpToPx(context, 64f))
        addView(summary)
    }

    fun setSimplificationEnabled(enabled: Boolean) {
        simplified = enabled
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun setData(@Suppress("UNUSED_PARAMETER") oax: OAX, @Suppress("UNUSED_PARAMETER") glide: Any?, @Suppress("UNUSED_PARAMETER") formatter: Formatter, tour: Tour) =
        show(tour.metrics, tour.path?.asGeoJson() ?: tour.geoJson)

    /** The profile of a track; the host is the screen that shows it. */
    fun bind(@Suppress("UNUSED_PARAMETER") host: Any?, @Suppress("UNUSED_PARAMETER") glide: Any?, @Suppress("UNUSED_PARAMETER") formatter: Formatter, track: Track) =
        show(track.metrics, track.path.asGeoJson())

    private fun show(metrics: Metrics?, line: GeoJson) {
        // Missing metrics show as zeros; 135 minutes become 2 hours and 15 minutes, and a length
        // of 12500 becomes 12.5.
        val minutes = metrics?.duration?.minimal?.toInt() ?: 0
        summary.text = context.getString(R.string.ooi_details__metrics, (metrics?.length ?: 0) / 1000.0, minutes / 60, minutes % 60,
            metrics?.elevation?.ascent ?: 0, metrics?.elevation?.descent ?: 0)
        points = line.joinedCoordinates()
        // These are running distances from the first position: pieces of 100 and 250 give 0, 100,
        // 350.
        along = points.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.runningFold(0.0) { sum, piece -> sum + piece }
        // Simplified, positions within 1% of the length from the one before are left out
        if (simplified) points.indices.filter { it == 0 || along[it] - along[it - 1] >= along.last() / 100 }.let { kept ->
            points = kept.map { points[it] }
            // Kept entries keep their original running distances, so the x positions stay true to
            // the path. With a length of 5000, a position 30 past its predecessor is under the 50
            // threshold and is dropped.
            along = kept.map { along[it] }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val length = along.lastOrNull() ?: return
        val shown = points.indices.filterNot { points[it].altitude.isNaN() }
        if (shown.size < 2 || length <= 0) return
        val low = shown.minOf { points[it].altitude }
        // The span is at least 1, so a flat profile avoids dividing by zero and lies along the
        // bottom.
        val span = (shown.maxOf { points[it].altitude } - low).coerceAtLeast(1.0)
        val top = summary.bottom.toFloat()
        val graph = height - top - paddingTop
        // A running distance of 1000 out of 2000 on a 400 px view gives x 200. The lowest altitude
        // sits at top + graph and the highest at the summary's bottom.
        shown.map { (along[it] / length * width).toFloat() to (top + graph - (points[it].altitude - low) / span * graph).toFloat() }
            .zipWithNext { a, b -> canvas.drawLine(a.first, a.second, b.first, b.second, paint) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val length = along.lastOrNull() ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> callback?.onTouchStarted()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> callback?.onTouchEnded()
        }
        // An x of 100 on a 400 px view over a length of 2000 gives 500, and the first running
        // distance at or past 500 picks the position.
        val distance = event.x.coerceIn(0f, width.toFloat()) / width.coerceAtLeast(1) * length
        along.indexOfFirst { it >= distance }.takeIf { it >= 0 }?.let { callback?.onTouched(points[it]) }
        // Returning true keeps the later move and up events coming to this view.
        return true
    }

    companion object {
        const val MARKER_ID = "elevation_profile_marker"
    }
}
