package viewmodel

import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import livedata.SingleLiveEvent
import recording.RecordingManager
import tracking.TrackingController

/**
 * The track recorder's state as the screen shows it: one recording at a time through a
 * [TrackingController] over the device's GPS fixes, kept while the screen is gone. After a stop the
 * next start begins a new recording.
 */
class RecordingViewModel(application: Application) : AndroidViewModel(application),
    RecordingManager.Listener, RouteCourseManager.Listener {

    /** Whether something is being loaded, and how the last load ended. */
    enum class LoadState { IDLE, BUSY, ERROR }

    private var manager: RouteCourseManager? = null
    private var controller: TrackingController? = null
    private val forwards = mutableListOf<Pair<LiveData<*>, Observer<*>>>()

    private val recording = MutableLiveData<TrackingController.RecordingState?>()
    private val templateState = MutableLiveData(LoadState.IDLE)
    private val recorderState = MutableLiveData(RecordingManager.State.IDLE)
    private val figures = MutableLiveData<DataCollectorBundle?>(null)
    private val course = MutableLiveData<RouteCourse?>()
    private val destinationReached = SingleLiveEvent<Boolean>()
    private val editRequests = SingleLiveEvent<TrackingController.EditRequest>()

    fun recording(): LiveData<TrackingController.RecordingState?> = recording
    fun templateState(): LiveData<LoadState> = templateState
    fun recorderState(): LiveData<RecordingManager.State> = recorderState
    fun figures(): LiveData<DataCollectorBundle?> = figures
    fun course(): LiveData<RouteCourse?> = course
    fun destinationReached(): LiveData<Boolean> = destinationReached
    fun editRequests(): LiveData<TrackingController.EditRequest> = editRequests

    /** The controller of the current recording, made with its manager when there is none. */
    private fun session(): TrackingController = controller ?: RouteCourseManager(getApplication()).let { manager ->
        this.manager = manager
        TrackingController(getApplication(), manager).also { controller ->
            this.controller = controller
            manager.registerListener(this as RecordingManager.Listener)
            manager.registerListener(this as RouteCourseManager.Listener)
            forward(controller.getStateData()) { templateState.value = it }
            forward(controller.getTrackEvents()) { request ->
                reset()
                editRequests.value = request
            }
        }
    }

    /** The recording of the session; it lives while the view model does, not only while shown. */
    private fun track(startDirectly: Boolean): LiveData<TrackingController.RecordingState> {
        val controller = session()
        val live = controller.startTracking(null, startDirectly)
        if (forwards.none { it.first === live }) forward(live) { recording.value = it }
        return live
    }

    private fun <T> forward(source: LiveData<T>, target: (T) -> Unit) {
        val observer = Observer<T> { target(it) }
        source.observeForever(observer)
        forwards.add(source to observer)
    }

    /** Starts recording; a second start returns the same recording. */
    fun start(): LiveData<TrackingController.RecordingState> = track(true).also {
        // A session made for a template holds its track already and starts here.
        if (manager?.state == RecordingManager.State.IDLE && it.value?.track != null) manager?.start()
    }

    fun pause() = manager?.pause()

    fun resume() = manager?.start()

    /** Stops and saves; the saved track comes as an edit request. */
    fun stop() = manager?.stop()

    /**
     * Records along the tour, as template or as navigation route; with [discardRecording] the
     * recording so far is dropped first.
     */
    fun follow(mode: TrackingController.TemplateMode, tourId: String, discardRecording: Boolean) {
        if (discardRecording) {
            recording.value?.track?.id?.let { RepositoryManager.instance(getApplication()).tracks.deleteByIds(listOf(it))?.async(null) }
            reset()
        }
        track(false)
        controller?.setTemplate(mode, tourId, null, false)
    }

    /** A new segment at the current position, to carry a waypoint; null before the first fixes. */
    fun openWaypointSegment(): Segment? = controller?.openNewSegment()

    fun saveWaypoint(segmentId: String, title: String, icon: WaypointIcon, description: String?) =
        controller?.updateWaypoint(segmentId, title, icon, description)

    fun removeWaypoint(segmentId: String) = controller?.removeWaypoint(segmentId)

    fun addImages(images: List<Image>) = images.forEach { controller?.addImage(it) }

    /** A new image of the file goes into the track. */
    fun addImage(uri: Uri) {
        RepositoryManager.instance(getApplication()).images.newItem(Bundle().apply { putString("image_uri", uri.toString()) })
            ?.let { controller?.addImage(it) }
    }

    /** Ends the session without saving anything more. */
    @Suppress("UNCHECKED_CAST")
    private fun reset() {
        forwards.forEach { (source, observer) -> (source as LiveData<Any?>).removeObserver(observer as Observer<Any?>) }
        forwards.clear()
        // The controller lets go first, so a running recording ends without a save
        controller?.release()
        manager?.let {
            it.unregisterListener(this as RecordingManager.Listener)
            it.unregisterListener(this as RouteCourseManager.Listener)
            it.stop()
        }
        manager = null
        controller = null
        recording.value = null
        figures.value = null
        course.value = null
        templateState.value = LoadState.IDLE
        recorderState.value = RecordingManager.State.IDLE
    }

    override fun onCleared() = reset()

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}

    override fun onStateChanged(previous: RecordingManager.State, current: RecordingManager.State) {
        recorderState.value = current
    }

    override fun onLocationsUpdated(locations: List<android.location.Location>) {}

    override fun onDataUpdated(data: DataCollectorBundle) {
        figures.value = data
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (newRoute == null) course.value = null
        if (destinationReached) this.destinationReached.value = true
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        course.value = routeCourse
    }
}
