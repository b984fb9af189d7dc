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
 * Draws a planned tour over the map (what [TourPlannerMapViewModel] holds, and the map's markers), and
 * finds the point or segment under a touch.
 */
@SuppressLint("ViewConstructor")
class PlanLayer(context: Context, private val model: TourPlannerMapViewModel, private val markers: Map<String, LatLng>) : View(context) {

    var projection: Projection? = null

    private val density = resources.displayMetrics.density
    private val tolerance = DimensionUtils.dpToPx(context, 16f).toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4 * density; textAlign = Paint.Align.CENTER; textSize = 12 * density }

    override fun onDraw(canvas: Canvas) {
        val projection = projection ?: return
        fun line(points: List<ApiLocation>, color: Int) {
            paint.color = color
            points.map { screen(projection, it) }.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) }
        }
        model.originalPaths().value?.forEach { (tour, symbol) -> tour.path?.original?.let { line(it.asGeoJson().joinedCoordinates(), symbol.color) } }
        model.segments().value?.forEach { (segment, symbol) -> line(segment.main.joinedCoordinates(), symbol.color) }
        points().forEach { snippet ->
            val point = snippet.point?.let { screen(projection, it) } ?: return@forEach
            val symbol = model.snippets().value?.get(snippet)
            paint.color = if (snippet.id == model.selection().value?.id) Color.BLACK else symbol?.color ?: Color.BLACK
            canvas.drawCircle(point.x, point.y, 10 * density, paint)
            paint.color = Color.WHITE
            symbol?.label?.let { canvas.drawText(it, point.x, point.y + 4 * density, paint) }
        }
        paint.color = Color.RED
        markers.values.forEach { projection.toScreenLocation(it).let { point -> canvas.drawCircle(point.x, point.y, 6 * density, paint) } }
    }

    /** The tour's points, and the selected point if it is none of them. */
    private fun points(): List<OoiSnippet> = model.snippets().value?.keys.orEmpty().toList().let { points ->
        points + listOfNotNull(model.selection().value?.takeIf { selected -> points.none { it.id == selected.id } })
    }

    /** The nearest point within reach of the screen position. */
    fun snippetAt(x: Float, y: Float): OoiSnippet? {
        val projection = projection ?: return null
        return points()
            .mapNotNull { snippet -> snippet.point?.let { snippet to distance(screen(projection, it), x, y) } }
            .filter { it.second < tolerance }.minByOrNull { it.second }?.first
    }

    /** The nearest segment within reach of the screen position, of those with a line. */
    fun segmentAt(x: Float, y: Float): Segment? {
        val projection = projection ?: return null
        return model.segments().value?.keys
            ?.map { segment -> segment to segment.main.joinedCoordinates().map { screen(projection, it) }.zipWithNext { a, b -> toPiece(a, b, x, y) }.minOrNull() }
            ?.filter { (it.second ?: Float.MAX_VALUE) < tolerance }?.minByOrNull { it.second!! }?.first
    }

    private fun screen(projection: Projection, location: ApiLocation): PointF = projection.toScreenLocation(LatLng(location.latitude, location.longitude))

    private fun distance(point: PointF, x: Float, y: Float) = hypot(point.x - x, point.y - y)

    private fun toPiece(a: PointF, b: PointF, x: Float, y: Float): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val squared = dx * dx + dy * dy
        val t = if (squared == 0f) 0f else (((x - a.x) * dx + (y - a.y) * dy) / squared).coerceIn(0f, 1f)
        return hypot(a.x + t * dx - x, a.y + t * dy - y)
    }
}
