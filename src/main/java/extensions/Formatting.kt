package extensions

import java.util.Locale

/** Metres as a whole number, e.g. "1235". */
fun formatDistance(meters: Double): String = String.format(Locale.ROOT, "%.0f", meters)

/** A speed (or any figure) with the given number of decimals, e.g. "7.20". */
fun formatSpeed(value: Double, decimals: Int): String = String.format(Locale.ROOT, "%.${decimals}f", value)
