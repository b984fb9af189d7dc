/*
 * Draws a day's forecast periods as bars. setData maps each period through the subclass's valueOf
 * and redraws, and onDraw scales the bar heights to the view. The subclasses pick temperature,
 * precipitation or sunshine, each with its own color and minimum scale.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Forecast

/** A day's periods as bars, one value a period, scaled to the largest (or to [minimumScale]). */
abstract class WeatherGraph(context: Context, attrs: AttributeSet?, color: Int, private val minimumScale: Double) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private var values: List<Double> = emptyList()

    protected abstract fun valueOf(forecast: Forecast): Double

    fun setData(day: Day) {
        values = day.periods.map { valueOf(it.forecast) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (values.isEmpty()) return
        // Bars start from zero unless a value is negative; with highs of -4 and 10, low is -4.
        val low = minOf(0.0, values.minOrNull()!!)
        // Precipitation values 1 and 2 give a scale of max(5, 2) = 5, so the bar for 2 is 40% of
        // the height.
        val scale = maxOf(minimumScale, values.maxOrNull()!! - low)
        val width = width.toFloat() / values.size
        values.forEachIndexed { index, value ->
            val top = height * (1 - ((value - low) / scale)).toFloat()
            // Each bar fills the middle half of its slot.
            canvas.drawRect(index * width + width / 4, top, (index + 1) * width - width / 4, height.toFloat(), paint)
        }
    }
}

class TemperatureWeatherGraph(context: Context, attrs: AttributeSet?) : WeatherGraph(context, attrs, 0xFFE53935.toInt(), 30.0) {
    override fun valueOf(forecast: Forecast): Double = forecast.temperature.high
}

class PrecipitationWeatherGraph(context: Context, attrs: AttributeSet?) : WeatherGraph(context, attrs, 0xFF1E88E5.toInt(), 5.0) {
    override fun valueOf(forecast: Forecast): Double = forecast.precipitation.rain + forecast.precipitation.snow
}

class SunshineWeatherGraph(context: Context, attrs: AttributeSet?) : WeatherGraph(context, attrs, 0xFFFFB300.toInt(), 6.0) {
    override fun valueOf(forecast: Forecast): Double = forecast.main.hoursOfSun
}
