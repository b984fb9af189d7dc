package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.map.MapFragment
import com.zendelix.thueringerwald.R
import formatting.Formatter
import utils.DimensionUtils

/**
 * A tour's figures and its altitude along its path. Touching the profile marks the touched point on
 * the map and tells the callback.
 */
class OoiElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** Told when a touch on the profile starts and ends; marks the touched point on the map of the fragment's activity. */
    open class Callback(private val fragment: Fragment?) {
        open fun onTouchStarted() {}

        open fun onTouchEnded() {}

        open fun onTouched(location: ApiLocation) {
            (fragment?.activity as? MapFragment.MapUiListener)?.requestMapInteraction { it.setMarker(MARKER_ID, location) }
        }
    }

    private val summary = TextView(context).apply { setTextColor(ContextCompat.getColor(context, R.color.framework__text)) }
    private val graph = Graph(context)
    private var callback: Callback? = null
    private var simplified = true

    /** Positions with altitude along the path, and the metres along it to each. */
    private var points: List<ApiLocation> = emptyList()
    private var along: List<Double> = emptyList()

    init {
        orientation = VERTICAL
        setBackgroundResource(R.color.framework__surface)
        val padding = DimensionUtils.dpToPx(context, 8f)
        setPadding(padding, padding, padding, padding)
        addView(summary)
        addView(graph, LayoutParams(LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(context, 64f)))
    }

    fun setSimplificationEnabled(enabled: Boolean) {
        simplified = enabled
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    fun setData(@Suppress("UNUSED_PARAMETER") oax: OAX, @Suppress("UNUSED_PARAMETER") glide: Any?, @Suppress("UNUSED_PARAMETER") formatter: Formatter, tour: Tour) {
        val metrics = tour.metrics
        val minutes = metrics?.duration?.minimal?.toInt() ?: 0
        summary.text = context.getString(R.string.ooi_details__metrics, (metrics?.length ?: 0) / 1000.0, minutes / 60, minutes % 60,
            metrics?.elevation?.ascent ?: 0, metrics?.elevation?.descent ?: 0)
        val all = tour.path?.asGeoJson()?.joinedCoordinates() ?: tour.geoJson.joinedCoordinates()
        along = all.zipWithNext { a, b -> a.distanceTo(b).toDouble() }.runningFold(0.0) { sum, piece -> sum + piece }
        points = all
        // A simplified profile leaves out the positions closer than 1% of the length to the one before
        if (simplified && along.isNotEmpty()) {
            val keep = all.indices.filter { it == 0 || it == all.lastIndex || along[it] - along[it - 1] >= along.last() / 100 }
            points = keep.map { all[it] }
            along = keep.map { along[it] }
        }
        graph.invalidate()
    }

    private inner class Graph(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.customer_colors__app_bar)
            strokeWidth = 2 * resources.displayMetrics.density
        }

        override fun onDraw(canvas: Canvas) {
            val altitudes = points.map { it.altitude }.filterNot { it.isNaN() }
            val length = along.lastOrNull() ?: return
            if (altitudes.size < 2 || length <= 0) return
            val low = altitudes.min()
            val span = (altitudes.max() - low).coerceAtLeast(1.0)
            val xy = points.indices.filterNot { points[it].altitude.isNaN() }
                .map { (along[it] / length * width).toFloat() to (height - (points[it].altitude - low) / span * height).toFloat() }
            xy.zipWithNext { a, b -> canvas.drawLine(a.first, a.second, b.first, b.second, paint) }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val length = along.lastOrNull() ?: return false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> callback?.onTouchStarted()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> callback?.onTouchEnded()
            }
            val distance = event.x.coerceIn(0f, width.toFloat()) / width.coerceAtLeast(1) * length
            along.indexOfFirst { it >= distance }.takeIf { it >= 0 }?.let { callback?.onTouched(points[it]) }
            return true
        }
    }

    companion object {
        const val MARKER_ID = "elevation_profile_marker"
    }
}
