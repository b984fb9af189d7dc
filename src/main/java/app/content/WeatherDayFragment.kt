/*
 * Shows one day of a point-of-interest weather forecast as a scrolling page with graphs, a summary
 * of up to three titled periods and one row per period. newInstance packs the id, type, day index
 * and title into the arguments. onCreate reads and checks those arguments, then creates the view
 * model and formatters. onCreateView inflates the layout, caches its views and wires
 * pull-to-refresh and reload. onActivityCreated starts the forecast load and observes it. Each
 * emission either shows an error state or runs setLoadingState and bindDay, so the formatters and
 * cached views must exist before the first emission arrives.
 */
package app.content

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Importance
import com.zendelix.sdk.objects.weather.Period
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.weather.PrecipitationWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.SunshineWeatherGraph
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView

import app.crop.WeatherDayViewModel

import java.util.TimeZone

import drawables.DrawableLoader

import localization.LocaleSettings
import app.text.LocalizedText

import formatting.AltitudeFormatter
import formatting.DateFormatter
import formatting.Formatter
import formatting.PercentFormatter
import formatting.SpeedFormatter
import formatting.TemperatureFormatter
import formatting.TimeFormatter

import utils.DimensionUtils
import utils.MeasurementUnits
import utils.TextFormatting

import weather.WeatherIcons

import app.binding.ModuleLayoutBinding

/**
 * Must be built through newInstance, because onCreate throws when the id or day index is missing
 * from the arguments.
 */
class WeatherDayFragment : BaseFragment() {

    /**
     * Scoped to this fragment in onCreate; it supplies the forecast LiveData and handles refresh
     * and retry requests.
     */
    private lateinit var viewModel: WeatherDayViewModel

    /**
     * All six formatters come from a single Formatter in onCreate and are first read in bindDay;
     * reading them before onCreate would throw, since they are lateinit.
     */
    private lateinit var temperatureFormatter: TemperatureFormatter
    private lateinit var speedFormatter: SpeedFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var dateFormatter: DateFormatter
    private lateinit var timeFormatter: TimeFormatter
    private lateinit var percentFormatter: PercentFormatter

    /**
     * Read from the arguments in onCreate and used only to start the forecast load.
     */
    private var ooiId: String? = null
    /**
     * Keeps OTHER when the arguments carry no OoiType; only TOUR changes what bindDay shows, by
     * revealing the start altitude.
     */
    private var ooiType = OoiType.OTHER
    /**
     * Index into the forecast's days list, where -1 means unset; bindDay shows 0 as today and 1 as
     * tomorrow.
     */
    private var weatherDay: Int = -1

    /**
     * Read from resources in onCreate and passed to every weather icon load.
     */
    private var units: MeasurementUnits = MeasurementUnits.DEFAULT

    /**
     * Root of the inflated page; views that are not cached below are looked up from it on every
     * bind.
     */
    private var pageView: View? = null
    private var currentDateView: TextView? = null
    private var dayContainer: LinearLayout? = null

    private var refreshLayout: SwipeRefreshLayout? = null

    private var loadingStateView: LoadingStateView? = null

    /**
     * Fed by bindDay only when the day has at least three periods; otherwise their container is
     * hidden.
     */
    private var temperatureGraph: TemperatureWeatherGraph? = null
    private var precipitationGraph: PrecipitationWeatherGraph? = null
    private var sunshineGraph: SunshineWeatherGraph? = null

    private var temperatureDivider: AppCompatTextView? = null
    private var temperatureBelowZero: AppCompatTextView? = null
    private var temperatureBelowZeroIcon: AppCompatImageView? = null
    private var graphsContainer: LinearLayout? = null
    private var snowfallHint: LinearLayout? = null
    private var rainfallHint: LinearLayout? = null

    private var snowfallUnit: TextView? = null
    private var rainfallUnit: TextView? = null
    private var precipitationHint: AppCompatTextView? = null

    /**
     * When true, compound drawables on a period row are placed on the opposite sides.
     */
    private var rightToLeft: Boolean = false

    companion object Factory {

        /**
         * Only one of the two title keys is stored: the given title string, or the weather string
         * resource id when the title is null.
         */
        fun newInstance(
                ooiId: String,
                moduleTitle: String?,
                ooiType: OoiType,
                day: Int
        ): WeatherDayFragment {

            return WeatherDayFragment().apply {
                arguments = Bundle().apply {
                    if (moduleTitle != null) {
                        putString("module_title", moduleTitle)
                    } else {
                        putInt("module_title_id", NavigationR.string.weather)
                    }

                    putString("ooi_id", ooiId)
                    // OoiType is stored as a Serializable and read back in onCreate with a safe
                    // cast.
                    putSerializable("ooi_type", ooiType)
                    // The index is not checked here; onCreate rejects only -1, and bindDay indexes
                    // the days list with it directly.
                    putInt("weather_day", day)
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rightToLeft = resources.getBoolean(NavigationR.bool.is_right_to_left)

        ooiId = arguments?.getString("ooi_id")
        // The safe cast falls back to the current value, OTHER, when the entry is absent or is not
        // an OoiType.
        ooiType = arguments?.getSerializable("ooi_type") as? OoiType ?: ooiType
        // Missing arguments and a missing key both give -1, which the check below rejects.
        weatherDay = arguments?.getInt("weather_day", -1) ?: -1

        // Throws IllegalArgumentException when either value is missing, so a fragment without
        // proper arguments fails at creation and not at bind time.
        require(ooiId != null && weatherDay != -1) {
            "WeatherDayModuleFragment needs an ooi and day to be initialized correctly"
        }

        // The view model is scoped to this fragment, so it lives as long as the fragment
        // instance's ViewModelStore.
        viewModel = ViewModelProvider(this).get(WeatherDayViewModel::class.java)

        units = MeasurementUnits.fromResources(resources)

        // Builds one Formatter from the context and pulls out each unit-specific formatter that
        // bindDay and bindPeriodViews use.
        Formatter.create(requireContext()).also {
            temperatureFormatter = it.temperature()
            speedFormatter = it.speed()
            altitudeFormatter = it.altitude()
            dateFormatter = it.date()
            timeFormatter = it.time()
            percentFormatter = it.percent()
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val binding: ModuleLayoutBinding = ModuleLayoutBinding.inflate(
                R.layout.fragment_weather_day_page,
                inflater,
                container
        )

        // findViewById returns null for an id that is not in the layout, so every cached view is
        // nullable and is used only through safe calls.
        pageView = binding.content()
        pageView?.let {
            currentDateView = it.findViewById(R.id.weather_current_date)
            dayContainer = it.findViewById(R.id.weather_module_day_container)
            refreshLayout = it.findViewById(R.id.swipe_refresh_layout)
            loadingStateView = it.findViewById(R.id.loading_state)

            temperatureGraph = it.findViewById(R.id.temperature_weather_graph)
            temperatureDivider = it.findViewById(R.id.temperature_divider)
            temperatureBelowZero = it.findViewById(R.id.temperature_underneath_zero)
            temperatureBelowZeroIcon = it.findViewById(R.id.icon_temperature_underneath_zero)

            graphsContainer = it.findViewById(R.id.weather_graphs)
            precipitationGraph = it.findViewById(R.id.precipitation_weather_graph)
            snowfallHint = it.findViewById(R.id.weather_precipitation_snowfall_hint)
            rainfallHint = it.findViewById(R.id.weather_precipitation_rainfall_hint)
            snowfallUnit = it.findViewById(R.id.weather_precipitation_snowfall_unit)
            rainfallUnit = it.findViewById(R.id.weather_precipitation_rainfall_unit)
            precipitationHint = it.findViewById(R.id.weather_precipitation_hint)
            sunshineGraph = it.findViewById(R.id.sunshine_weather_graph)
        }


        refreshLayout?.let {
            // A pull of 180 dp, converted to pixels for this device, is needed before a refresh
            // starts.
            it.setDistanceToTriggerSync(DimensionUtils.dpToPx(requireContext(), 180f))
        }

        refreshLayout?.let {
            // Shows the spinner and asks the view model to refresh; the spinner stops only when
            // the next emission reaches setLoadingState.
            it.setOnRefreshListener {
                refreshLayout?.let {
                    it.isRefreshing = true;
                };

                viewModel.refresh()
            }
        }

        loadingStateView?.let {
            // BUSY hides the refresh layout until the retried load emits and the observer sets
            // IDLE or ERRONEOUS.
            it.setOnReloadClickListener {
                setLoadingState(LoadingStateView.State.BUSY)
                viewModel.retry()
            }
        }

        return binding.content()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The views exist by this point because onCreateView has run, so the observer can bind
        // right away.
        ooiId?.let { ooiId ->
            setLoadingState(LoadingStateView.State.BUSY)
            // Every emission rebinds the whole page; a null forecast is treated as a failed load.
            viewModel.loadForecast(ooiId).observe(lifecycleOwner()) { forecast ->
                if (forecast != null) {
                    setLoadingState(LoadingStateView.State.IDLE)
                    bindDay(forecast)
                } else {
                    setLoadingState(LoadingStateView.State.ERRONEOUS)
                }
            }

        }

    }

    // -------------------------------------------------------------------------------------------
    // Views
    // -------------------------------------------------------------------------------------------

    private fun bindDay(weatherForecast: WeatherForecast) {
        // Throws IndexOutOfBoundsException when weatherDay is outside the days list.
        val day: Day = weatherForecast.days[weatherDay]

        // With fewer than three periods the whole graph block is hidden and none of the graphs get
        // data.
        if(day.periods.size < 3) {
            graphsContainer?.visibility = View.GONE;
        } else {
            // Add data of the surrounding days to display the last and first period
            val displayPeriods = CollectionUtils.safeCopy(day.periods)

            // Day 0 has no previous day and the last day has no next day, so each side adds a
            // neighbour period only when one exists.
            if (weatherDay >= 1) {
                // Example: for day 2 with four periods, the list becomes the last period of day 1,
                // the four periods, then the first period of day 3, six in all.
                weatherForecast.days[weatherDay - 1].periods.lastOrNull()?.let {
                    displayPeriods.add(0, it)
                }
            }

            if (weatherDay < weatherForecast.days.size - 1) {
                weatherForecast.days[weatherDay + 1].periods.firstOrNull()?.let {
                    displayPeriods.add(it)
                }
            }

            // The temperature and precipitation graphs get a rebuilt day holding the extended
            // period list; the sunshine graph gets the unchanged day.
            day.newBuilder().periods(displayPeriods).build().let {
                temperatureGraph?.setData(it)
                precipitationGraph?.setData(it)
            }

            sunshineGraph?.setData(day)
            precipitationHint?.text = TextFormatting.format(
                    getString(NavigationR.string.weather_precipitation_probability));

            // The below-zero hint and divider are hidden whenever the graphs are shown; the branch
            // with fewer than three periods leaves them as they are.
            temperatureBelowZero?.visibility = View.GONE
            temperatureBelowZeroIcon?.visibility = View.GONE
            temperatureDivider?.visibility = View.GONE
        }

        // The unit labels are set in both branches, because the precipitation hints also appear
        // outside the graph block.
        snowfallUnit?.text = altitudeFormatter.snowUnitLabel()
        rainfallUnit?.text = altitudeFormatter.rainUnitLabel()

        // The device's default time zone is used for sunrise, sunset and every period start and
        // end.
        val timeZoneId = TimeZone.getDefault().id

        currentDateView?.let {
            // Example: day 0 shows the today string, day 1 the tomorrow string, and day 3 a date
            // with weekday, abbreviated month and year.
            val date = when (weatherDay) {
                0 -> resources.getString(NavigationR.string.today)
                1 -> resources.getString(NavigationR.string.tomorrow)
                else -> dateFormatter.formatDate(day.date).toText(DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH)
            }

            it.text = date;
        }

        // Made visible here and hidden again further down when no period with a title fills a top
        // slot.
        pageView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility =
                View.VISIBLE

        // The shared danger wrapper appears when either a high thunderstorm probability or extreme
        // wind is present, each with its own line; these views are only ever set to VISIBLE here.
        if (day.forecast.main.probabilityOfThunderstorm == Importance.HIGH) {
            pageView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)
                    ?.visibility = View.VISIBLE

            pageView?.findViewById<TextView>(R.id.weather_module_danger_thunderstorm)
                    ?.visibility = View.VISIBLE
        }
        if (day.forecast.wind.strength == Importance.EXTREME) {
            pageView?.findViewById<LinearLayout>(R.id.weather_module_danger_wrapper)
                    ?.visibility = View.VISIBLE

            pageView?.findViewById<TextView>(R.id.weather_module_danger_storm)
                    ?.visibility = View.VISIBLE
        }

        // The start altitude is shown only for tours whose forecast point has a real altitude; a
        // NaN altitude or any other type hides the line.
        if (!weatherForecast.point.altitude.isNaN()
                && ooiType == OoiType.TOUR
        ) {
            val startAltitude =
                    altitudeFormatter.formatAltitude(weatherForecast.point.altitude)

            pageView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.let { view ->
                view.text = LocalizedText.forResource(requireContext(), NavigationR.string.weather_tourStartpoint)
                        .withArg(startAltitude)
                        .toCharSequence()
            }
        } else {
            pageView?.findViewById<TextView>(R.id.weather_module_tour_start_point)?.visibility =
                    View.GONE
        }

        // The day's overall condition text comes from the string resource mapped to its icon code.
        pageView?.findViewById<TextView>(R.id.weather_current_period)?.let { view ->
            view.text = resources.getString(
                    WeatherIcons.descriptionResId(day.forecast.icon.code)
            )
        }

        pageView?.findViewById<TextView>(R.id.weather_module_day_sunrise)?.text =
                dateFormatter.formatDate(day.forecast.astronomy.sunrise, timeZoneId)
                        .toText(DateUtils.FORMAT_SHOW_TIME)

        pageView?.findViewById<TextView>(R.id.weather_module_day_sunset)?.text =
                dateFormatter.formatDate(day.forecast.astronomy.sunset, timeZoneId)
                        .toText(DateUtils.FORMAT_SHOW_TIME)

        pageView?.findViewById<TextView>(R.id.weather_module_day_sun)?.text =
                timeFormatter.formatTime(day.forecast.main.hoursOfSun)
                        .format(LocaleSettings.currentLocale());

        // Clears rows from an earlier emission so that a refresh does not duplicate them.
        dayContainer?.removeAllViews()
        // Counts the top slots already filled, not the periods visited. Example: titles A, empty,
        // B, C, D fill slots 0 to 2 with A, B and C; D gets only a row; the count ends at 3.
        var periodIndex = 0

        // Set if any period of the day has snow or rain, and used after the loop to decide which
        // precipitation hints stay visible.
        var containsSnow = false
        var containsRainfall = false

        day.periods.forEach { period ->
            if (period.forecast.precipitation.snow > 0) {
                containsSnow = true
            }

            if (period.forecast.precipitation.rain > 0) {
                containsRainfall = true
            }

            val forecast = period.forecast

            // Each period gets a fresh row from the row layout, even when it also fills a top
            // slot.
            val periodView = layoutInflater.inflate(R.layout.view_weather_period_row, null)

            // Only the first three periods with a title go to the fixed top slots; periods with a
            // null or empty title are skipped and do not use up a slot.
            if (periodIndex < 3) {
                val title = period.title
                if (!title.isNullOrEmpty()) {
                    when (periodIndex) {
                        0 -> bindPeriodViews(
                                period,
                                weatherForecast.iconBaseUrl,
                                pageView?.findViewById(R.id.weather_period_top_first_title),
                                pageView?.findViewById(R.id.weather_period_top_first_icon),
                                pageView?.findViewById(R.id.weather_period_top_first_temperature),
                                pageView?.findViewById(R.id.weather_period_top_first_temperature_chill),
                                pageView?.findViewById(R.id.weather_period_top_first_snow_line),
                        )
                        1 -> bindPeriodViews(
                                period,
                                weatherForecast.iconBaseUrl,
                                pageView?.findViewById(R.id.weather_period_top_second_title),
                                pageView?.findViewById(R.id.weather_period_top_second_icon),
                                pageView?.findViewById(R.id.weather_period_top_second_temperature),
                                pageView?.findViewById(R.id.weather_period_top_second_temperature_chill),
                                pageView?.findViewById(R.id.weather_period_top_second_snow_line),
                        )
                        2 -> bindPeriodViews(
                                period,
                                weatherForecast.iconBaseUrl,
                                pageView?.findViewById(R.id.weather_period_top_third_title),
                                pageView?.findViewById(R.id.weather_period_top_third_icon),
                                pageView?.findViewById(R.id.weather_period_top_third_temperature),
                                pageView?.findViewById(R.id.weather_period_top_third_temperature_chill),
                                pageView?.findViewById(R.id.weather_period_top_third_snow_line)
                        )
                    }

                    periodIndex += 1
                }
            }

            // The row views are held as non-null types, so an id missing from the row layout would
            // throw here.
            val periodStartView: TextView = periodView.findViewById(R.id.weather_module_period_start)
            val periodEndView: TextView = periodView.findViewById(R.id.weather_module_period_end)

            val iconView: ImageView = periodView.findViewById(R.id.weather_module_period_icon)
            val periodTemperatureView: TextView =
                    periodView.findViewById(R.id.weather_module_period_temperature)
            val periodWindView: TextView = periodView.findViewById(R.id.weather_module_period_wind)
            val periodSunView: TextView = periodView.findViewById(R.id.weather_module_period_sun_hours)
            val periodPrecipitationView: TextView =
                    periodView.findViewById(R.id.weather_module_period_precipitation)

            periodStartView.text =
                    dateFormatter.formatDate(period.begin, timeZoneId).toText(DateUtils.FORMAT_SHOW_TIME)
            periodEndView.text =
                    dateFormatter.formatDate(period.end, timeZoneId).toText(DateUtils.FORMAT_SHOW_TIME)

            WeatherIcons.loadIcon(
                    requireContext(),
                    iconView,
                    weatherForecast.iconBaseUrl,
                    forecast,
                    WeatherIcons.IconSize.NORMAL,
                    units
            )

            // The high temperature is cut toward zero by toInt: 2.9 shows as 2 and -0.7 as 0.
            WeatherIcons.setTemperature(
                    periodTemperatureView,
                    requireContext(),
                    forecast.temperature.high.toInt(),
                    temperatureFormatter,
                    true
            )

            val windSpeed = speedFormatter.formatSpeed(forecast.wind.speed)

            // The formatted speed is rendered with the unit from the locale settings.
            periodWindView.text = windSpeed.format(LocaleSettings.speedUnit())

            val (windDirectionIcon, windStrengthIcon) = run {
                // A null direction loads a blank spacer of the same size class, so rows with and
                // without an arrow keep their text aligned; each compass point maps to a matching
                // arrow.
                val windDirectionIcon = when (forecast.wind.direction) {
                    null -> DrawableLoader.load(
                            requireContext(),
                            R.drawable.ic_blank_spacer_75,
                    )
                    Exposition.NORTH -> DrawableLoader.load(requireContext(), R.drawable.ic_arrow_up75)
                    Exposition.NORTH_EAST ->
                        DrawableLoader.load(requireContext(), R.drawable.ic_arrow_up_right75)
                    Exposition.EAST -> DrawableLoader.load(requireContext(), R.drawable.ic_arrow_right75)
                    Exposition.SOUTH_EAST ->
                        DrawableLoader.load(requireContext(), R.drawable.ic_arrow_down_right75)
                    Exposition.SOUTH -> DrawableLoader.load(requireContext(), R.drawable.ic_arrow_down75)
                    Exposition.SOUTH_WEST ->
                        DrawableLoader.load(requireContext(), R.drawable.ic_arrow_down_left75)
                    Exposition.WEST -> DrawableLoader.load(requireContext(), R.drawable.ic_arrow_left75)
                    Exposition.NORTH_WEST ->
                        DrawableLoader.load(requireContext(), R.drawable.ic_arrow_up_left75)
                }

                // The wind icon is added only for EXTREME strength; null leaves that drawable slot
                // empty.
                val windStrengthIcon = if (forecast.wind.strength == Importance.EXTREME) {
                    DrawableLoader.load( requireContext(), R.drawable.ic_wind75, )
                } else {
                    null
                }

                return@run Pair(windDirectionIcon, windStrengthIcon)
            }

            // setCompoundDrawablesWithIntrinsicBounds takes start-left, top, right and bottom; in
            // right-to-left layouts the direction arrow moves to the right and the strength icon
            // to the left.
            if (rightToLeft) {
                periodWindView.setCompoundDrawablesWithIntrinsicBounds(windStrengthIcon,
                        null,
                        windDirectionIcon,
                        null)
            } else {
                periodWindView.setCompoundDrawablesWithIntrinsicBounds(windDirectionIcon,
                        null,
                        windStrengthIcon,
                        null)
            }

            periodSunView.text = timeFormatter
                    .formatTime(forecast.main.hoursOfSun)
                    .format(LocaleSettings.currentLocale())

            // Snow is shown when snow is above zero, or when there is no precipitation at all and
            // the truncated high is below zero. Example: a dry period with a high of -1.5 gives -1
            // and the snow branch; a high of -0.5 gives 0 and the rain branch.
            if (forecast.precipitation.snow > 0
                    || (forecast.precipitation.snow == 0.0
                            && forecast.precipitation.rain == 0.0
                            && forecast.temperature.high.toInt() < 0)
            ) {
                // The string takes the formatted probability as its argument and the formatted
                // snow amount as its value.
                val text = LocalizedText.forResource(requireContext(), NavigationR.string.low_to_high)
                        .withArg(percentFormatter.formatPercent(forecast.precipitation.probability).text())
                        .withValue(altitudeFormatter.formatSnow(forecast.precipitation.snow))
                        .toCharSequence()
                periodPrecipitationView.text = text

                val snowflakeIcon =
                        DrawableLoader.load( requireContext(), R.drawable.ic_snowflake_alt75,)
                // The snowflake sits on the right in right-to-left layouts and on the left
                // otherwise.
                if (rightToLeft) {
                    periodPrecipitationView.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            snowflakeIcon,
                            null
                    )
                } else {
                    periodPrecipitationView.setCompoundDrawablesWithIntrinsicBounds(
                            snowflakeIcon,
                            null,
                            null,
                            null
                    )
                }

            } else {
                // The rain branch sets no drawable; the row is freshly inflated, so no snowflake
                // is left over from an earlier bind.
                val text = LocalizedText.forResource(requireContext(), NavigationR.string.low_to_high)
                        .withArg(percentFormatter.formatPercent(forecast.precipitation.probability).text())
                        .withValue(altitudeFormatter.formatRain(forecast.precipitation.rain))
                        .toCharSequence()
                periodPrecipitationView.text = text
            }

            dayContainer?.addView(periodView)
        }

        // No period with a title means no top slot was filled, so the whole top block is hidden.
        if (periodIndex == 0) {
            pageView?.findViewById<ConstraintLayout>(R.id.weather_period_top)?.visibility =
                    View.GONE
        } else {
            // Hide chill and snow line of every top period that got no data
            while (periodIndex < 4) {
                // The loop starts at the number of filled slots. Example: with one filled slot it
                // hides the second and third; the values 3 match no branch and only end the loop.
                when (periodIndex) {
                    0 -> {
                        pageView?.findViewById<View>(R.id.weather_period_top_first_chill)?.visibility =
                                View.GONE
                        pageView?.findViewById<View>(R.id.weather_period_top_first_snow_line)?.visibility =
                                View.GONE

                    }
                    1 -> {
                        pageView?.findViewById<View>(R.id.weather_period_top_second_chill)?.visibility =
                                View.GONE
                        pageView?.findViewById<View>(R.id.weather_period_top_second_snow_line)?.visibility =
                                View.GONE
                    }
                    2 -> {
                        pageView?.findViewById<View>(R.id.weather_period_top_third_chill)?.visibility =
                                View.GONE
                        pageView?.findViewById<View>(R.id.weather_period_top_third_snow_line)?.visibility =
                                View.GONE
                    }
                }
                periodIndex += 1
            }
        }

        // The snowfall hint is hidden when no period had snow; the rainfall hint is hidden only
        // when snow was present and no period had rain. Neither hint is set back to visible here.
        if (!containsSnow) {
            snowfallHint?.visibility = View.GONE
        } else if (!containsRainfall) {
            rainfallHint?.visibility = View.GONE
        }

    }

    /**
     * Fills one top slot from a period. Every view may be null and is then skipped; the icon uses
     * the large size and gets its condition text as content description.
     */
    private fun bindPeriodViews(
            period: Period,
            baseUrl: String,
            title: TextView?,
            icon: ImageView?,
            temperature: TextView?,
            temperatureChill: TextView?,
            snowLine: TextView?
    ) {
        title?.text = period.title

        icon?.let {
            WeatherIcons.loadIcon(
                    requireContext(),
                    it,
                    baseUrl,
                    period.forecast,
                    WeatherIcons.IconSize.LARGE,
                    units
            )
            it.contentDescription = requireContext()
                    .getString(WeatherIcons.descriptionResId(period.forecast.icon.code))
        }

        WeatherIcons.setTemperature(
                temperature,
                requireContext(),
                period.forecast.temperature.high.toInt(),
                temperatureFormatter,
                true
        )
        // A missing chill value falls back to the truncated high temperature, so the chill view
        // always gets text.
        val temperatureChilledValue = period.forecast.temperature.chill
        if (temperatureChilledValue == null) {
            temperatureChill?.text =
                    WeatherIcons.formatTemperature(
                            period.forecast.temperature.high.toInt(),
                            temperatureFormatter
                    )
        } else {
            temperatureChill?.text = WeatherIcons.formatTemperature(
                    temperatureChilledValue.toInt(),
                    temperatureFormatter
            )
        }

        // Show the snow line only if the period has one
        if (period.forecast.precipitation.snowLine > 0) {
            snowLine?.text =
                    altitudeFormatter.formatSnowLine(period.forecast.precipitation.snowLine)

            // The content description joins the snow line label and the formatted altitude so that
            // screen readers announce both.
            snowLine?.contentDescription = "${requireContext().getString(NavigationR.string.weather_snowLine)} ${snowLine?.text}"
        } else {
            // Periods with no positive snow line hide the view; this bind never makes it visible
            // again.
            snowLine?.visibility = View.GONE
        }
    }

    /**
     * The refresh layout is visible only in the two IDLE states; both BUSY and both ERRONEOUS
     * states hide it, so the loading view takes its place.
     */
    private fun setLoadingState(state: LoadingStateView.State) {
        loadingStateView?.state = state
        when (state) {
            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> {
                refreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> {
                refreshLayout?.visibility = View.GONE
            }
            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE -> {
                refreshLayout?.visibility = View.GONE
            }
        }
        // Runs for every state, so the pull-to-refresh spinner stops whenever a load finishes,
        // fails or restarts through this method.
        refreshLayout?.isRefreshing = false
    }
}
