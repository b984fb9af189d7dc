package localization

import java.util.Locale

/** The user's locale and the units it uses. */
object LocaleSettings {

    @JvmStatic
    fun currentLocale(): Locale = Locale.getDefault()

    /** Miles per hour where the roads are signed in them, else kilometres per hour. */
    @JvmStatic
    fun speedUnit(): SpeedUnit = if (currentLocale().country in setOf("US", "GB")) SpeedUnit.MPH else SpeedUnit.KMH
}

enum class SpeedUnit(val label: String, val perKilometerPerHour: Double) {
    KMH("km/h", 1.0),
    MPH("mph", 0.621371)
}
