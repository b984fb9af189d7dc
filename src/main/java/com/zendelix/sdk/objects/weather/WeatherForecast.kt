package com.zendelix.sdk.objects.weather

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Exposition
import java.util.Date

/** The forecast for a place (its altitude in m, NaN when unknown), day by day; icons are found below iconBaseUrl. */
public data class WeatherForecast(val point: ApiLocation, val iconBaseUrl: String = "", val days: List<Day> = emptyList())

/** One day: its summary and its periods (e.g. morning, afternoon). */
public data class Day(val date: Date, val forecast: Forecast, val periods: List<Period> = emptyList()) {
    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var day: Day) {
        public fun periods(periods: List<Period>): Builder = apply { day = day.copy(periods = periods) }
        public fun build(): Day = day
    }
}

public data class Period(val title: String? = null, val begin: Date, val end: Date, val forecast: Forecast)

/**
 * The weather of a day or period: temperatures (°C), precipitation (mm, snow in cm, the snow
 * line in m, 0 when there is none), wind (km/h), hours of sun and the sun's times.
 */
public data class Forecast(
    val icon: Icon = Icon(),
    val main: Main = Main(),
    val temperature: Temperature = Temperature(),
    val precipitation: Precipitation = Precipitation(),
    val wind: Wind = Wind(),
    val astronomy: Astronomy = Astronomy()
) {
    public data class Icon(val code: String = "")
    public data class Main(val hoursOfSun: Double = 0.0, val probabilityOfThunderstorm: Importance? = null)
    public data class Temperature(val high: Double = 0.0, val low: Double = 0.0, val chill: Double? = null)
    public data class Precipitation(val rain: Double = 0.0, val snow: Double = 0.0, val probability: Double = 0.0, val snowLine: Double = 0.0)
    public data class Wind(val speed: Double = 0.0, val direction: Exposition? = null, val strength: Importance? = null)
    public data class Astronomy(val sunrise: Date? = null, val sunset: Date? = null)
}

public enum class Importance { LOW, MEDIUM, HIGH, EXTREME }
