package formatting

import android.content.Context
import android.text.format.DateUtils
import java.util.Date
import java.util.Locale
import localization.LocaleSettings
import localization.SpeedUnit

/**
 * Formats the app's figures for the user's locale: temperatures in °C, speeds in km/h, heights
 * in m, rain in mm and snow in cm.
 */
class Formatter private constructor(private val context: Context) {

    fun temperature(): TemperatureFormatter = TemperatureFormatter()

    fun speed(): SpeedFormatter = SpeedFormatter()

    fun altitude(): AltitudeFormatter = AltitudeFormatter()

    fun date(): DateFormatter = DateFormatter(context)

    fun time(): TimeFormatter = TimeFormatter()

    fun percent(): PercentFormatter = PercentFormatter()

    companion object {
        @JvmStatic
        fun create(context: Context): Formatter = Formatter(context)
    }
}

private fun format(pattern: String, vararg args: Any): String = String.format(LocaleSettings.currentLocale(), pattern, *args)

class TemperatureFormatter internal constructor() {
    fun format(celsius: Int): String = format("%d °C", celsius)
}

class SpeedFormatter internal constructor() {
    fun formatSpeed(kilometersPerHour: Double): Speed = Speed(kilometersPerHour)

    class Speed internal constructor(private val kilometersPerHour: Double) {
        fun format(unit: SpeedUnit): String = format("%.0f %s", kilometersPerHour * unit.perKilometerPerHour, unit.label)
    }
}

class AltitudeFormatter internal constructor() {
    fun formatAltitude(meters: Double): String = format("%.0f m", meters)
    fun formatSnowLine(meters: Double): String = format("%.0f m", meters)
    fun snowUnitLabel(): String = "cm"
    fun rainUnitLabel(): String = "mm"
    fun formatSnow(centimeters: Double): String = format("%.0f %s", centimeters, snowUnitLabel())
    fun formatRain(millimeters: Double): String = format("%.1f %s", millimeters, rainUnitLabel())
}

class DateFormatter internal constructor(private val context: Context) {
    /** In the time zone with that id; the device's when null. */
    fun formatDate(date: Date?, timeZoneId: String? = null): FormattedDate = FormattedDate(context, date, timeZoneId)

    fun fromMillis(millis: Long): FormattedDate = formatDate(Date(millis))

    /** The date of an ISO 8601 text, as the API writes them. */
    fun parse(text: String): FormattedDate = formatDate(Date.from(java.time.OffsetDateTime.parse(text).toInstant()))

    class FormattedDate internal constructor(private val context: Context, private val date: Date?, private val timeZoneId: String?) {
        /** The text that DateUtils' format flags ask for; empty without a date. */
        fun toText(flags: Int): String = date?.let {
            DateUtils.formatDateRange(context, java.util.Formatter(StringBuilder(), LocaleSettings.currentLocale()), it.time, it.time, flags, timeZoneId).toString()
        } ?: ""

        /** The ISO 8601 text of the date, as the API writes them. */
        fun format(): String = date?.toInstant()?.toString() ?: ""

        fun getMillis(): Long = date?.time ?: 0L
    }
}

class TimeFormatter internal constructor() {
    fun formatTime(hours: Double): Hours = Hours(hours)

    class Hours internal constructor(private val hours: Double) {
        /** E.g. "6:30 h". */
        fun format(locale: Locale): String {
            val minutes = Math.round(hours * 60)
            return String.format(locale, "%d:%02d h", minutes / 60, minutes % 60)
        }
    }
}

class PercentFormatter internal constructor() {
    fun formatPercent(percent: Double): Percent = Percent(percent)

    class Percent internal constructor(private val percent: Double) {
        fun text(): String = format("%.0f %%", percent)
    }
}
