/*
 * Maps weather codes to a drawable and a description string through one table, and writes forecast
 * icons and temperatures into views. Codes missing from the table fall back to the cloudy drawable
 * and the unknown description. Temperatures go through the caller's formatter and can be tinted by
 * their sign.
 */
package weather

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.weather.Forecast
import formatting.TemperatureFormatter
import utils.MeasurementUnits

/**
 * The pictures and words for the weather's codes ("sunny", "rain", ...). The icons are the app's
 * own; none is fetched from the icons' base URL.
 */
object WeatherIcons {

    enum class IconSize { NORMAL, LARGE }

    /**
     * Some codes share a drawable while keeping their own text: showers, rain and storm all show
     * the rain icon.
     */
    private val codes = mapOf(
        "sunny" to Pair(R.drawable.weather_sunny, R.string.weather_sunny),
        "partlyCloudy" to Pair(R.drawable.weather_partly_cloudy, R.string.weather_partly_cloudy),
        "cloudy" to Pair(R.drawable.weather_cloudy, R.string.weather_cloudy),
        "showers" to Pair(R.drawable.weather_rain, R.string.weather_showers),
        "rain" to Pair(R.drawable.weather_rain, R.string.weather_rain),
        "thunderstorm" to Pair(R.drawable.weather_thunderstorm, R.string.weather_thunderstorm),
        "snow" to Pair(R.drawable.weather_snow, R.string.weather_snow),
        "storm" to Pair(R.drawable.weather_rain, R.string.weather_storm_warning)
    )

    @JvmStatic
    @StringRes
    fun descriptionResId(code: String): Int = codes[code]?.second ?: R.string.weather_unknown

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun loadIcon(context: Context, view: ImageView, baseUrl: String, forecast: Forecast, size: IconSize, units: MeasurementUnits) {
        // Of its parameters only the forecast's icon code is used.
        view.setImageResource(codes[forecast.icon.code]?.first ?: R.drawable.weather_cloudy)
    }

    /** Frost in blue, warmth in red when [colored]. */
    @JvmStatic
    fun setTemperature(view: TextView?, context: Context, celsius: Int, formatter: TemperatureFormatter, colored: Boolean) {
        // A null view is skipped without formatting anything.
        view ?: return
        view.text = formatTemperature(celsius, formatter)
        // Zero counts as warm, since only values below 0 take the frost colour. Without colored
        // the view's existing text colour is left unchanged.
        if (colored) view.setTextColor(ContextCompat.getColor(context, if (celsius < 0) R.color.weather_frost else R.color.weather_warm))
    }

    @JvmStatic
    fun formatTemperature(celsius: Int, formatter: TemperatureFormatter): String = formatter.format(celsius)
}
