/*
 * Groups the time and speed conversions under objects reached through time() and speed().
 */
package units

/**
 * Unit conversions.
 */
object Units {

    @JvmStatic
    fun time(): Time = Time

    @JvmStatic
    fun speed(): Speed = Speed

    object Time {
        fun toSeconds(milliseconds: Long): Double = milliseconds / 1000.0

        /** The seconds of an elapsed time. */
        fun toElapsedSeconds(milliseconds: Long): Double = milliseconds / 1000.0

        /**
         * Rounds to the nearest millisecond, for example 1.0004 s gives 1000 ms.
         */
        fun toMilliseconds(seconds: Double): Long = Math.round(seconds * 1000)
    }

    object Speed {
        /**
         * For example, 10 m/s gives 36 km/h.
         */
        fun toKilometersPerHour(metersPerSecond: Double): Double = metersPerSecond * 3.6
    }
}
