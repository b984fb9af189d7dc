package com.zendelix.showcase.recorder

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.content.OoiDetailsFragment
import app.content.TrackRecorderModuleFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.AppTestBase
import com.zendelix.showcase.MainActivity
import com.zendelix.thueringerwald.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import viewmodel.RecordingViewModel
import java.time.Duration

/** The track recorder's jobs, each as a user reaches them from the start. */
class TrackRecorderTest : AppTestBase() {

    private lateinit var activity: MainActivity
    private var clock = 1_700_000_000_000L

    private val recorder get() = activity.current() as TrackRecorderModuleFragment
    private val model get() = ViewModelProvider(activity).get(RecordingViewModel::class.java)
    private fun track() = model.recording().value?.track
    private fun stored(id: String) = RepositoryManager.instance(activity).tracks.load(id)?.execute()

    private fun open(link: String = "thueringerwald://trackrecorder") {
        activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
    }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun text(id: Int) = recorder.requireView().findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) {
        recorder.requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** A fix of the GPS provider [seconds] after the last one. */
    private fun fix(latitude: Double, longitude: Double, seconds: Long = 10, altitude: Double = 500.0) {
        clock += seconds * 1000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val location = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.altitude = altitude
            it.accuracy = 5f
            it.time = clock
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    @Test
    fun recordsTheFixesPausesResumesAndStopsIntoTheSavedTrack() {
        open()
        assertEquals("Distance: 0.00 km", text(R.id.track_recorder_distance))
        tap(R.id.track_recorder_start)
        fix(50.70, 10.70)
        fix(50.70, 10.71, altitude = 520.0)
        fix(50.70, 10.72, altitude = 540.0)
        val id = track()!!.id
        assertEquals(listOf(3, 1), track()!!.path.segments.map { it.main.joinedCoordinates().size })
        assertEquals("Distance: 1.41 km", text(R.id.track_recorder_distance))
        assertEquals("Ascent: 40 m", text(R.id.track_recorder_ascent))
        assertEquals(1409.0, track()!!.metrics!!.length!!.toDouble(), 5.0)

        tap(R.id.track_recorder_pause)
        idleUntil { stored(id)?.path?.segments?.size == 2 }
        assertEquals(3, stored(id)!!.path.segments[0].main.joinedCoordinates().size)
        tap(R.id.track_recorder_resume)
        fix(50.70, 10.73, seconds = 300)
        fix(50.70, 10.74)
        assertEquals("Time: 00:30", text(R.id.track_recorder_time))
        assertTrue(track()!!.path.segments.size > 2)

        tap(R.id.track_recorder_stop)
        idleUntil { activity.current() is OoiDetailsFragment }
        assertEquals(id, activity.current()!!.requireArguments().getString("ooi_id"))
        assertEquals(5, stored(id)!!.path.segments.sumOf { it.main.joinedCoordinates().size } - stored(id)!!.path.segments.size + 1)
    }
}
