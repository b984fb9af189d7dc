/*
 * Requests GPS fixes every UPDATE_INTERVAL ms while started and folds each accurate fix into a
 * running DataCollectorBundle of distance, time, speed and altitude figures. start, pause and stop
 * move State through changeState, which notifies listeners, and onLocation acts only in STARTED.
 * Every received fix is added to the raw list; each kept fix is added to the recorded list and
 * triggers the location and data callbacks, both with copies. recoverState reloads a saved
 * recording, including its state, so that recording can continue.
 */
package recording

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.zendelix.datacollector.DataCollectorBundle
import kotlin.math.max
import kotlin.math.min

/**
 * Records the device's GPS fixes and works out the figures of the recording from them. Fixes
 * less accurate than [MAX_ACCURACY] count for the raw line only.
 */
open class RecordingManager(context: Context) {

    enum class State { IDLE, STARTED, PAUSED, STOPPED }

    interface Listener {
        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)
        fun onStateChanged(previous: State, current: State)
        /** All recorded fixes, oldest first. */
        fun onLocationsUpdated(locations: List<Location>)
        fun onDataUpdated(data: DataCollectorBundle)
        /** The speed went below (true) or above (false) the moving threshold. */
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
    }

    private val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableListOf<Listener>()
    private val locations = mutableListOf<Location>()
    private val rawLocations = mutableListOf<Location>()
    private var data = DataCollectorBundle()
    /**
     * Starts true, so the first fix at moving speed reports a crossing into fast movement.
     */
    private var lowSpeed = true
    private var hasAltitude = false
    /** The next fix is the first after a pause: the time since the last one was paused. */
    private var resumed = false

    var state: State = State.IDLE
        private set

    /** A copy of the current figures. */
    val latestData: DataCollectorBundle
        get() = data.copy()

    /** A snapshot of the recorded fixes. */
    val latestLocations: List<Location>
        get() = locations.toList()

    /** A snapshot of every fix received, accurate or not. */
    val originalLocations: List<Location>
        get() = rawLocations.toList()

    private val locationListener = LocationListener { onLocation(it) }

    fun registerListener(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun unregisterListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Starts (or resumes) recording the fixes of the GPS provider. */
    @SuppressLint("MissingPermission")
    fun start() {
        if (state == State.STARTED) return
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Listeners are notified on a copy of the list, so one can register or unregister from
        // inside its callback.
        listeners.toList().forEach { it.onGPSSignalStateChanged(!gpsEnabled, gpsEnabled) }
        // A minimum distance of 0 means fixes arrive by time alone, delivered on the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0f, locationListener, Looper.getMainLooper())
        changeState(State.STARTED)
    }

    /** Halts the recording; start() resumes it. */
    fun pause() {
        if (state != State.STARTED) return
        locationManager.removeUpdates(locationListener)
        changeState(State.PAUSED)
    }

    /** Ends the recording. */
    fun stop() {
        // Only STARTED or PAUSED can stop; IDLE and STOPPED are ignored.
        if (state != State.STARTED && state != State.PAUSED) return
        locationManager.removeUpdates(locationListener)
        changeState(State.STOPPED)
    }

    /** Continues a recording from its figures and fixes, in the given state. */
    fun recoverState(data: DataCollectorBundle, locations: ArrayList<Location>, state: State) {
        this.data = data.copy()
        // Both lists get the same recovered fixes; the raw list's inaccurate fixes are not part of
        // a recovery.
        hasAltitude = locations.any { it.hasAltitude() }
        this.locations.clear()
        this.locations.addAll(locations)
        rawLocations.clear()
        rawLocations.addAll(locations)
        changeState(state)
    }

    private fun changeState(state: State) {
        val previous = this.state
        if (previous == state) return
        this.state = state
        // Every move into PAUSED, including one through recoverState, marks the next measured fix
        // as the first after a pause.
        if (state == State.PAUSED) resumed = true
        listeners.toList().forEach { it.onStateChanged(previous, state) }
    }

    protected open fun onLocation(location: Location) {
        if (state != State.STARTED) return
        rawLocations.add(location)
        // A fix with accuracy 50 m is kept, 50.1 m is not; a fix without any accuracy value is
        // always kept.
        if (location.hasAccuracy() && location.accuracy > MAX_ACCURACY) return
        // measure returns Unit, which is never null, so first runs only when no fix has been
        // recorded yet.
        locations.lastOrNull()?.let { previous -> measure(previous, location) } ?: first(location)
        locations.add(location)
        listeners.toList().forEach { it.onLocationsUpdated(latestLocations) }
        listeners.toList().forEach { it.onDataUpdated(latestData) }
    }

    private fun first(location: Location) {
        if (location.hasAltitude()) {
            hasAltitude = true
            data.minAltitude = location.altitude
            data.maxAltitude = location.altitude
            data.currentAltitude = location.altitude
        }
        position(location)
    }

    private fun measure(previous: Location, location: Location) {
        val distance = previous.distanceTo(location).toDouble()
        // Clamped at 0, so an out-of-order timestamp adds no negative time.
        val millis = max(location.time - previous.time, 0L)
        val seconds = millis / 1000.0
        // The fix's own speed wins. Otherwise, 10 m in 4000 ms gives 2.5 m/s, and with no time gap
        // the speed is 0.
        val speed = if (location.hasSpeed()) location.speed.toDouble() else if (seconds > 0) distance / seconds else 0.0
        // The flag is read and cleared together, so only one fix after a pause is treated as
        // paused.
        val paused = resumed
        resumed = false
        // A post-pause gap never counts as moving, whatever its speed.
        val moving = speed >= MOVING_SPEED && !paused
        // Uses the previous currentSpeed, which is overwritten only further down.
        data.acceleration = if (seconds > 0) (speed - data.currentSpeed) / seconds else 0.0
        data.totalDistance += distance
        // The pause gap counts as paused time, though its distance still adds to totalDistance.
        if (paused) {
            data.pausedMilliseconds += millis
        } else {
            data.trackedMilliseconds += millis
            data.recordedMilliseconds += millis
        }
        if (moving) {
            data.movedDistance += distance
            data.movedMilliseconds += millis
        }
        if (location.hasAltitude()) {
            // The first altitude after fixes without one seeds the extremes but yields no climb.
            if (!hasAltitude) {
                hasAltitude = true
                data.minAltitude = location.altitude
                data.maxAltitude = location.altitude
            } else if (previous.hasAltitude()) {
                val climb = location.altitude - previous.altitude
                if (climb > 0) data.totalAscent += climb else data.totalDescent -= climb
                // Per minute: 3 m up in 4 s gives 3 / 4 × 60 = 45.
                data.climbRate = if (seconds > 0) climb / seconds * 60 else 0.0
            }
            data.minAltitude = min(data.minAltitude, location.altitude)
            data.maxAltitude = max(data.maxAltitude, location.altitude)
            data.currentAltitude = location.altitude
        }
        data.currentSpeed = speed
        data.maxSpeed = max(data.maxSpeed, speed)
        // Moved and tracked time differ: tracked also includes slow fixes, while paused gaps count
        // in neither.
        val movedSeconds = data.movedMilliseconds / 1000.0
        val trackedSeconds = data.trackedMilliseconds / 1000.0
        data.averageSpeed = if (movedSeconds > 0) data.movedDistance / movedSeconds else 0.0
        data.totalAverageSpeed = if (trackedSeconds > 0) data.totalDistance / trackedSeconds else 0.0
        // 2.5 m/s gives 150 m per minute and 1/150 minutes per meter; a speed of 0 gives 0 rather
        // than infinity.
        data.metersPerMinute = speed * 60
        data.minutesPerMeter = if (speed > 0) 1 / (speed * 60) else 0.0
        data.averageMetersPerMinute = data.averageSpeed * 60
        data.averageMinutesPerMeter = if (data.averageSpeed > 0) 1 / (data.averageSpeed * 60) else 0.0
        position(location)
        // Listeners hear only changes: moving while lowSpeed is true, or standing while it is
        // false.
        if (moving == lowSpeed) {
            lowSpeed = !moving
            listeners.toList().forEach { it.onTrackingThresholdCrossed(lowSpeed) }
        }
    }

    private fun position(location: Location) {
        data.latitude = location.latitude
        data.longitude = location.longitude
        if (location.hasBearing()) data.bearing = location.bearing
        if (location.hasAccuracy()) data.gpsAccuracy = location.accuracy
        // Accuracy 12.7 m truncates to 12, giving strength 88; anything past 100 m gives 0.
        data.gpsSignalStrength = if (location.hasAccuracy()) (100 - location.accuracy.toInt()).coerceIn(0, 100) else 0
    }

    companion object {
        /** Fixes less accurate than this (m) are not recorded. */
        const val MAX_ACCURACY = 50f
        /** From this speed (m/s) on, the recording counts as moving. */
        const val MOVING_SPEED = 0.5
        /**
         * Requested interval between GPS updates, in milliseconds.
         */
        private const val UPDATE_INTERVAL = 1000L
    }
}
