/*
 * Holds the measures of a tour as immutable data classes: duration, distance, elevation and speed
 * nested under one Metrics. Each is made by a builder that keeps one instance and replaces it with
 * a copy on every setter call. Only Metrics can be reopened through newBuilder; the builders of
 * the parts always start from all-null values.
 */
package com.zendelix.sdk.objects.ooi

/**
 * The measures of a tour or track: length in metres, durations in minutes, elevations in metres,
 * speeds in km/h.
 */
public data class Metrics(
    val length: Int = 0,
    val duration: Duration? = null,
    val distance: Distance? = null,
    val elevation: Elevation? = null,
    val speed: Speed? = null
) {
    public fun newBuilder(): Builder = Builder(this)

    public class Builder internal constructor(private var metrics: Metrics) {
        // length is a non-null Int that defaults to 0, so an unset length reads as 0 rather than
        // as absent.
        public fun length(length: Int): Builder = apply { metrics = metrics.copy(length = length) }
        public fun duration(duration: Duration?): Builder = apply { metrics = metrics.copy(duration = duration) }
        public fun distance(distance: Distance?): Builder = apply { metrics = metrics.copy(distance = distance) }
        public fun elevation(elevation: Elevation?): Builder = apply { metrics = metrics.copy(elevation = elevation) }
        public fun speed(speed: Speed?): Builder = apply { metrics = metrics.copy(speed = speed) }
        public fun build(): Metrics = metrics
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder(Metrics())
    }
}

/**
 * Moving and minimal duration, in minutes as the Metrics comment gives; both stay null unless set.
 */
public data class Duration(val moving: Double? = null, val minimal: Double? = null) {

    public class Builder internal constructor() {
        private var duration = Duration()
        public fun moving(moving: Double?): Builder = apply { duration = duration.copy(moving = moving) }
        public fun minimal(minimal: Double?): Builder = apply { duration = duration.copy(minimal = minimal) }
        public fun build(): Duration = duration
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}

/** The length of the recorded line (track) and the whole distance covered (total), in metres. */
public data class Distance(val track: Double? = null, val total: Double? = null) {

    public class Builder internal constructor() {
        private var distance = Distance()
        /**
         * This takes whole metres and widens them to Double, so a fractional length cannot come
         * from this builder. Since the setters take a non-null Int, a field cannot be cleared here
         * once it is set.
         */
        public fun track(track: Int): Builder = apply { distance = distance.copy(track = track.toDouble()) }
        public fun total(total: Int): Builder = apply { distance = distance.copy(total = total.toDouble()) }
        public fun build(): Distance = distance
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}

/**
 * Ascent, descent and lowest and highest altitude, in whole metres; each stays null unless set.
 */
public data class Elevation(
    val ascent: Int? = null,
    val descent: Int? = null,
    val minAltitude: Int? = null,
    val maxAltitude: Int? = null
) {
    public class Builder internal constructor() {
        private var elevation = Elevation()
        /**
         * The setters take a non-null Int, so a field set here cannot be reset to null; only a new
         * builder starts from null again.
         */
        public fun ascent(ascent: Int): Builder = apply { elevation = elevation.copy(ascent = ascent) }
        public fun descent(descent: Int): Builder = apply { elevation = elevation.copy(descent = descent) }
        public fun minAltitude(minAltitude: Int): Builder = apply { elevation = elevation.copy(minAltitude = minAltitude) }
        public fun maxAltitude(maxAltitude: Int): Builder = apply { elevation = elevation.copy(maxAltitude = maxAltitude) }
        public fun build(): Elevation = elevation
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}

/**
 * Average and highest speed in km/h. Unlike the Distance and Elevation builders, these setters
 * accept null, which clears a field.
 */
public data class Speed(val average: Double? = null, val max: Double? = null) {

    public class Builder internal constructor() {
        private var speed = Speed()
        public fun average(average: Double?): Builder = apply { speed = speed.copy(average = average) }
        public fun max(max: Double?): Builder = apply { speed = speed.copy(max = max) }
        public fun build(): Speed = speed
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
