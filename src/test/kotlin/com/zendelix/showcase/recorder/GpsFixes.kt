package com.zendelix.showcase.recorder

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Fixes of the device's GPS provider, as Robolectric's LocationManager hands them to the app. */
class GpsFixes(private val context: Context) {

    private var clock = 1_700_000_000_000L

    /** A fix [seconds] after the last one; the provider hands on one a second at most. */
    fun fix(latitude: Double, longitude: Double, seconds: Long = 10, altitude: Double = 500.0, accuracy: Float = 5f) {
        clock += seconds * 1000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val location = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.altitude = altitude
            it.accuracy = accuracy
            it.time = clock
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
