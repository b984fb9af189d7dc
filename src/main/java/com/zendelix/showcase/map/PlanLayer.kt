/*
 * Draws the planned tour from the shared view model over the map in screen pixels, and finds the
 * point or segment under a screen position. Drawing and hit tests both convert coordinates through
 * projection, which the map fragment sets once the map is ready; until then no tour is drawn and
 * no hit is found. A candidate counts only within reach, 16 dp, and the nearest one wins.
 */
package com.zendelix.showcase.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.view.View
import app.crop.TourPlannerMapViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Projection
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import utils.DimensionUtils
import kotlin.math.hypot

/**
 * Draws a planned tour's segments and points over the map, and the map's markers; finds the point
 * or segment under a touch.
 */
@SuppressLint("ViewConstructor")
class PlanLayer(context: Context, private val model: TourPlannerMapViewModel, private val markers: Map<String, LatLng>) : View(context) {

    /**
     * While null, screen() returns null for every location.
     */
    var projection: Projection? = null

    private val reach = DimensionUtils.dpToPx(context, 16f).toFloat()
    /**
     * Sizes follow reach: for a reach of 32 px, lines are 8 px wide, labels 32 px high, points
     * circles of radius 19.2 px and markers of about 10.7 px.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = reach / 4; textAlign = Paint.Align.CENTER; textSize = reach }

    override fun onDraw(canvas: Canvas) {
        fun line(points: List<ApiLocation>, color: Int) {
            paint.color = color
            // Locations that cannot be converted are skipped and the rest joined in order, so a
            // line runs straight across a missing location.
            points.mapNotNull { screen(it) }.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) }
        }
        model.segments().value?.forEach { (segment, symbol) -> line(segment.main.joinedCoordinates(), symbol.color) }
        points().forEach { snippet ->
            val point = screen(snippet.point ?: return@forEach) ?: return@forEach
            val symbol = model.snippets().value?.get(snippet)
            // The selected point is drawn black, matched by id, so another object for the same
            // point still counts.
            paint.color = if (snippet.id == model.selection().value?.id) Color.BLACK else symbol?.color ?: Color.BLACK
            canvas.drawCircle(point.x, point.y, reach * 0.6f, paint)
            paint.color = Color.WHITE
            // The label sits in the circle, its baseline a quarter of reach below the centre.
            symbol?.label?.let { canvas.drawText(it, point.x, point.y + reach / 4, paint) }
        }
        paint.color = Color.RED
        markers.values.forEach { marker -> projection?.toScreenLocation(marker)?.let { canvas.drawCircle(it.x, it.y, reach / 3, paint) } }
    }

    /** The tour's points, and the selected point if it is none of them. */
    private fun points(): List<OoiSnippet> = model.snippets().value?.keys.orEmpty().toList().let { points ->
        points + listOfNotNull(model.selection().value?.takeIf { selected -> points.none { it.id == selected.id } })
    }

    /** The nearest point within reach of the screen position. */
    fun snippetAt(x: Float, y: Float): OoiSnippet? =
        points().mapNotNull { snippet -> snippet.point?.let(::screen)?.let { snippet to hypot(it.x - x, it.y - y) } }.nearest()

    /** The nearest segment line within reach of the screen position. */
    fun segmentAt(x: Float, y: Float): Segment? = model.segments().value?.keys.orEmpty().mapNotNull { segment ->
        segment.main.joinedCoordinates().mapNotNull(::screen).zipWithNext { a, b -> toPiece(a, b, x, y) }.minOrNull()?.let { segment to it }
    }.nearest()

    /**
     * Candidates at reach or farther are dropped; among the rest the smallest distance wins, and
     * on a tie the first one.
     */
    private fun <T> List<Pair<T, Float>>.nearest(): T? = filter { it.second < reach }.minByOrNull { it.second }?.first

    private fun screen(location: ApiLocation): PointF? = projection?.toScreenLocation(LatLng(location.latitude, location.longitude))

    private fun toPiece(a: PointF, b: PointF, x: Float, y: Float): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val squared = dx * dx + dy * dy
        // t projects the touch onto the line through a and b, clamped to the piece; for a=(0,0),
        // b=(10,0) and a touch at (15,3), t is 1 and the distance hypot(-5,-3) is about 5.83; a
        // piece of zero length measures to a.
        val t = if (squared == 0f) 0f else (((x - a.x) * dx + (y - a.y) * dy) / squared).coerceIn(0f, 1f)
        return hypot(a.x + t * dx - x, a.y + t * dy - y)
    }
}
