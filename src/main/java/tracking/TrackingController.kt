/*
 * Turns a live stream of recorded locations into an editable track built from segments, and keeps
 * an optional template or navigation route attached to the recording. startTracking must be called
 * first: it creates the TrackLoader that owns the track and the CompositeLiveData that pairs the
 * track with the template geometry, and every later edit goes through trackData.update.
 * RouteCourseManager callbacks drive the recording: location updates rebuild the open segment,
 * state changes open pause segments or save the track, and data updates trigger periodic saves.
 * lastBundle and lastLocations hold the baseline taken when the current segment was opened, and
 * each update's metrics are measured against it. TemplateLoader fetches a tour or track and
 * optionally routes it through the navigation module before it becomes TemplateData.
 */
package tracking

import android.app.Application
import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.HostRewriteRequestDelegate
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.chain
import com.zendelix.sdk.mutate
import com.zendelix.sdk.transform
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.NavigationModule
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Distance
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Speed
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.OAApplication
import app.extensions.GeocodeUtils
import app.extensions.indexOfSegment
import app.extensions.metricsBuilderOrNew
import app.extensions.segmentMetaBuilderOrNew
import app.extensions.textsBuilderOrNew
import app.extensions.tourPathBuilderOrNew
import app.extensions.tourPathMetaBuilderOrNew
import app.extensions.routingSources
import extensions.formatDistance
import extensions.formatSpeed
import app.extensions.observeOnce
import features.FeatureFlags
import geocoding.AddressResolver
import geocoding.FallbackAddressProvider
import geocoding.GeocoderAddressProvider
import geocoding.ResolvedAddress
import livedata.BaseLoader
import app.livedata.CompositeLiveData
import livedata.SingleLiveEvent
import livedata.TrackLoader
import app.livedata.UserMapsLiveData
import app.support.Logger
import recording.RecordingManager
import app.text.LocalizedText
import units.Units
import viewmodel.RecordingViewModel.LoadState
import java.text.DateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TrackingController(
        private val application: Application,
        private val routeCourseManager: RouteCourseManager
                        ) : RecordingManager.Listener, RouteCourseManager.Listener {

    /**
     * NONE means no template is attached; TEMPLATE uses the loaded geometry after normalizing it;
     * NAVIGATION sends it through the navigation module first.
     */
    enum class TemplateMode { NONE, TEMPLATE, NAVIGATION }

    /**
     * Emitted once through trackEvents after a stopped recording has been saved; id is the
     * loader's ooi id or, failing that, the track id.
     */
    class EditRequest(val type: EditType, val id: String?) {

        enum class EditType { EDIT_TRACK, }
    }

    /**
     * The value published to observers of startTracking; either part may be null while its source
     * has not delivered yet.
     */
    class RecordingState(val track: Track?, val template: GeoJsonFeatureCollection?)

    /**
     * Set only while a template id is active; switchTemplate compares its mode and id to skip
     * repeated requests.
     */
    private var templateLoader: TemplateLoader? = null
    // Main track data
    private var trackData: TrackLoader? = null
    /**
     * Created once by startTracking and reused by later calls; switchTemplate and
     * applyTemplateData need it and do nothing or throw without it.
     */
    private var recordingState: CompositeLiveData<RecordingState>? = null
    /**
     * Keeps onDataUpdated from saving more than once while the recorded time stays on the same
     * 120-second boundary.
     */
    private var autoSaved = false
    /**
     * Snapshot of the collector data taken in openNewSegment; onLocationsUpdated subtracts it from
     * the latest data so segment metrics cover only the open segment.
     */
    private var lastBundle: DataCollectorBundle? = null
    /**
     * Locations known when the current segment was opened; their count tells onLocationsUpdated
     * how many incoming locations are new.
     */
    private var lastLocations: List<Location>? = null

    /**
     * Single-shot event, so an edit request is handled once even if several observers subscribe
     * later.
     */
    private val trackEvents = SingleLiveEvent<EditRequest>()
    /**
     * BUSY while a template loads, ERROR when the loader delivers null, otherwise IDLE.
     */
    private val stateData = MutableLiveData<LoadState>().apply { value = LoadState.IDLE }

    private val oax = OAX(application)
    private val trackingSettings =
            TrackingSettings(
                    application)
    /**
     * Providers are added in this order; the fallback provider comes after the geocoder-backed
     * one.
     */
    private val addressResolver = AddressResolver.create()
            .add(GeocoderAddressProvider(application))
            .add(FallbackAddressProvider())
    /**
     * Placeholder used until the track category tree arrives; onCategoryLoaded compares the
     * current category against it to tell whether a template has already replaced it.
     */
    private val defaultCategory: CategoryTree = CategoryTree.builder()
            .id("5643")
            .title("")
            .ooiType(OoiType.TRACK)
            .routing(RoutingModule.DEFAULT_ROUTING)
            .build()
    /**
     * Written by the category-tree callback, by applyTemplateData, and applied to the track in
     * saveTrack.
     */
    var category: CategoryTree = defaultCategory
        private set
    private var settings = OAApplication.settings(application)

    /**
     * Category loading starts asynchronously and may finish before or after startTracking;
     * onCategoryLoaded handles both cases.
     */
    init {
        oax.routing().loadTree(OoiType.TRACK).async(ResultListener { data ->
            onCategoryLoaded(data)
        })
        // Each cast selects the registration for one listener interface, so the controller is
        // registered once per interface and release removes both the same way.
        routeCourseManager.registerListener(this as RecordingManager.Listener)
        routeCourseManager.registerListener(this as RouteCourseManager.Listener)
    }

    /**
     * Leaves the category alone if a template has already set it, so a late category tree cannot
     * overwrite the template's category.
     */
    private fun onCategoryLoaded(data: CategoryTree?) {
        if (category != defaultCategory) return

        // Takes the first top-level category and, if it has children, descends one level to its
        // first child; for a tree A → [A1, A2] the result is A1, and for a childless A it stays A.
        var category = data?.categories?.getOrNull(0)

        category?.categories?.getOrNull(0)?.let {
            category = it
        }

        category?.let { category ->
            this.category = category
            // Before startTracking there is no track yet, so only the field is set and
            // startTracking will use it for the initial extras.
            val track = trackData?.value ?: return
            trackData?.update(track.newBuilder().category(category).build())
        }
    }

    /**
     * Undoes init and startTracking: both listener registrations are removed, the loaders and
     * composite are stopped and dropped, and pending OAX requests are cancelled; after this
     * startTracking builds everything anew.
     */
    fun release() {
        routeCourseManager.unregisterListener(this as RecordingManager.Listener)
        routeCourseManager.unregisterListener(this as RouteCourseManager.Listener)
        lastBundle = null
        lastLocations = null

        recordingState?.stop()
        recordingState = null

        trackData?.stop()
        trackData = null

        templateLoader?.stop()
        templateLoader = null

        oax.cancel()
    }

    /**
     * Restarts the current template load and marks the state BUSY; does nothing when no template
     * is active.
     */
    fun reloadTemplate() {
        templateLoader?.let { loader ->
            stateData.value = LoadState.BUSY
            loader.load()
        }
    }

    /**
     * Ignored until startTracking has created the loader.
     */
    fun setTrackData(data: Track) {
        trackData?.update(data)
    }

    fun setTemplate(templateMode: TemplateMode, templateId: String, templateShareToken: String?,
                    deleteTemplate: Boolean) {
        switchTemplate(templateMode, templateId, templateShareToken,
                        deleteTemplate)
    }

    /**
     * Clears the template through the NONE path, which also clears the route matcher and the
     * template geometry.
     */
    fun resetTemplate() {
        switchTemplate(TemplateMode.NONE)
    }

    /**
     * Replaces the template source of the composite. Calls with the same mode and id as the active
     * loader are ignored. The old loader is stopped and detached before the new one is attached,
     * so an old result cannot reach the composite. Without an id the state goes to IDLE and the
     * template is cleared at once.
     */
    fun switchTemplate(templateMode: TemplateMode,
                       templateId: String? = null, templateShareToken: String? = null,
                       deleteTemplate: Boolean = false) {
        val composite = recordingState ?: throw IllegalStateException(
                "Method must only be called after track() was called")

        // Both conditions must match; switching TEMPLATE to NAVIGATION for the same id still
        // reloads.
        if (templateLoader?.templateMode == templateMode && templateLoader?.templateId == templateId) return

        // The mode is stored before any loading, so it is saved even when no id is given.
        trackingSettings.setTemplateMode(templateMode)
        // Remove "old" loader if available
        templateLoader?.let { loader ->
            templateLoader = null
            loader.stop()
            composite.removeSource(loader)
        }

        val loader = templateId?.let {
            stateData.value = LoadState.BUSY
            TemplateLoader(application,
                    templateMode, templateId, templateShareToken,
                    deleteTemplate).apply {
                templateLoader = this
                start()
            }
        } ?: run {
            stateData.value = LoadState.IDLE
            templateLoader = null
            null
        }

        if (loader != null) {
            // The loader delivers null on any failure, which is shown as ERROR and clears the
            // template just as an explicit reset would.
            composite.addSource(loader) { templateData ->
                stateData.value = if (templateData == null) LoadState.ERROR else LoadState.IDLE
                applyTemplateData(templateData)
            }
        } else applyTemplateData(null)
    }

    /**
     * Does nothing before startTracking. The route matcher is built only when the feature flag is
     * on and a template is present; otherwise null is passed, which clears any earlier matcher.
     * The composite keeps its current track and gets only the new template geometry.
     */
    fun applyTemplateData(templateData: TemplateData?) {
        val composite = recordingState ?: return

        val matchingEnabled = FeatureFlags.isEnabled(application)
        val routeMatcher = if (matchingEnabled && templateData != null)
            RouteMatcher(templateData.featureCollection)
        else
            null
        routeCourseManager.setRouteMatcher(routeMatcher)
        composite.value = RecordingState(composite.value?.track, templateData?.featureCollection)
        // A template's category replaces the controller's category, forced to the TRACK type, and
        // is written into the track; with no track yet only the field changes.
        if (templateData != null) {
            category = templateData.category
                .newBuilder()
                .ooiType(OoiType.TRACK)
                .build()
            setTrackData(trackData?.value?.newBuilder()?.category(category)?.build() ?: return)
        }
    }

    /**
     * Sets or clears the waypoint on one segment. A segment id not found in the path is ignored.
     * With an icon, the title falls back from the given title to a geocoded name of the segment
     * point and then to a fixed string resource. Without an icon the title stays as given, so
     * removeWaypoint writes a null title, icon and description.
     */
    fun setWaypoint(segmentId: String, title: String?,
                             waypointIcon: WaypointIcon?, description: String?) {
        val track = trackData?.value ?: return
        val path = track.path ?: return
        val segmentIndex = path.indexOfSegment(segmentId)
        // indexOfSegment returns a negative value for unknown ids; the upper bound also guards
        // against an index past the list.
        if (segmentIndex < 0 || segmentIndex >= path.segments.count()) {
            return
        }

        val segment = path.segments[segmentIndex] ?: return
        val builder = segment.newBuilder()

        var segmentMetaTitle = title
        if (waypointIcon != null) {
            if (segmentMetaTitle == null) {
                segmentMetaTitle = segment.point?.let {
                    GeocodeUtils.formatLocation(it, application)
                }
            }
            if (segmentMetaTitle == null) {
                segmentMetaTitle = application.getString(
                    com.zendelix.navigation.R.string.manually_waypoint)
            }
        }
        // The segment meta is rebuilt in place so its other fields are kept; only title, icon and
        // description change.
        builder.meta(segment.meta.segmentMetaBuilderOrNew()
                .title(segmentMetaTitle)
                .waypointIcon(waypointIcon?.name)
                .waypointDescription(description)
                .build())
        val newSegment = builder.build()

        // Copied into a mutable list so the track's own list is untouched until the update below.
        val newWaypoints = track.waypoints?.toMutableList() ?: mutableListOf()
        if (newSegment.point != null) {
            // A waypoint is removed only if the segment had an icon before, meaning it was shown
            // as a waypoint; the closest stored waypoint is taken to be that one.
            if (segment.meta?.waypointIcon != null) {
                // Drop the waypoint closest to the segment point
                newWaypoints
                        .fold<Waypoint, Waypoint?>(null) { closestWaypoint, waypoint ->
                            if (closestWaypoint == null) {
                                return@fold waypoint
                            }

                            // Distances 5, 2 and 8 leave the waypoint at distance 2; on a tie the
                            // earlier waypoint wins because the comparison is strict.
                            val closestDistance = closestWaypoint.point.distanceTo(newSegment.point)
                            val distance = waypoint.point.distanceTo(newSegment.point)
                            if (closestDistance > distance) {
                                return@fold waypoint
                            }

                            closestWaypoint
                        }
                        ?.let { closestWaypoint ->
                            newWaypoints.remove(closestWaypoint)
                        }
            }
            // The new waypoint is added only with an icon, so an update replaces the old one and a
            // removal leaves none.
            if (waypointIcon != null) {
                newWaypoints.add(Waypoint.builder().title(segmentMetaTitle)
                                         .icon(waypointIcon)
                                         .description(description)
                                         .point(newSegment.point)
                                         .build())
            }
        }

        trackData?.update(track.newBuilder()
                .path(path.newBuilder().replace(segmentIndex, newSegment).build())
                .waypoints(newWaypoints)
                .build())
    }

    /**
     * Returns false before startTracking.
     */
    fun addImage(image: Image): Boolean = trackData?.addImage(image) ?: false

    fun updateWaypoint(segmentId: String, title: String, icon: WaypointIcon, description: String?) =
            setWaypoint(segmentId, title, icon, description)

    /**
     * True when the track loader reports changes still to be synced; false before startTracking.
     */
    fun hasRecording(): Boolean {
        return trackData?.needsSync() ?: false
    }

    /**
     * Cleans up and saves the current track. A trailing single-point segment is dropped when the
     * segment before it is also a single point within 0.1 of it, as happens after a pause closes
     * with the same point twice. The path is marked as recorded, the controller's category is
     * applied, and the bbox falls back to the track's own. The callback is passed on to the
     * loader's save.
     */
    fun saveTrack(triggerSync: Boolean = false, callback: (() -> Unit)? = null) {
        val track = trackData?.value ?: return

        val path = track.path ?: return
        val pathBuilder = path.newBuilder()
        // The removal needs more than two segments; with exactly two the path is left as it is.
        val segmentCount = path.segments?.size ?: 0
        val lastPoint = path.segments?.getOrNull(segmentCount - 1)?.asGeoJson()?.joinedCoordinates()
        val penultimatePoint = path.segments?.getOrNull(segmentCount - 2)?.asGeoJson()?.joinedCoordinates()
        if (segmentCount > 2 &&
                lastPoint != null && lastPoint.count() == 1 &&
                penultimatePoint != null && penultimatePoint.count() == 1 &&
                lastPoint.first().distanceTo(penultimatePoint.first()) <= 0.1f) {
            // Drop the trailing single point segment when it repeats the previous one
            pathBuilder.remove(segmentCount - 1)
        }

        val metaBuilder = path.meta.tourPathMetaBuilderOrNew()
            .inputType(InputType.RECORDED)
        pathBuilder.meta(metaBuilder.build())
        trackData?.update(track.newBuilder()
                .category(category)
                .bbox(path.bbox ?: track.bbox)
                .path(pathBuilder.build())
                .build())

        // The second argument is always true here; triggerSync decides whether a sync is asked
        // for.
        trackData?.save(triggerSync, true, callback)
    }

    /**
     * Safe to call again: a second call returns the existing LiveData and ignores its arguments.
     * When ooiId is given the loader opens that track and the recording is recovered in PAUSED
     * state; otherwise a new track gets the extras below. The one-time work waits for the first
     * non-null track value.
     */
    fun startTracking(ooiId: String?, startDirectly: Boolean): LiveData<RecordingState> {
        recordingState?.let { s ->
            return s
        }

        val category = category
        val initialExtras = Bundle().apply {
            // The default title is a localized pattern filled with the current date and time in
            // the device's format.
            putString("title", LocalizedText.create(application, com.zendelix.navigation.R.string.default_title_tracking).format(DateFormat.getDateTimeInstance().format(Date()))
                    .text())
            putString("category_title", category.title)
            putString("category_id", category.id)
            // New tracks start out not allowed to sync.
            putBoolean("allowed_to_sync", false)
        }


        return TrackLoader(application, ooiId, initialExtras).let { trackLoader ->
            this.trackData = trackLoader
            trackLoader.start()

            CompositeLiveData<RecordingState>(application).let { composite ->
                this.recordingState = composite

                composite.addSource(trackLoader) {
                    // Checked before the value is set so the setup below runs only for the first
                    // delivered value.
                    val isFirstValue = composite.value == null
                    composite.value = RecordingState(it, composite.value?.template)
                    if (isFirstValue && it != null) {
                        OA.getSharedConfiguration()?.logger?.d(composite.javaClass.simpleName,
                                "Setting active Track-Id " + it.id)
                        // Stores the id so the active recording can be found again later.
                        trackingSettings.setActiveTrackId(it.id)

                        if (ooiId != null) {
                            // Rebuilds the collector state from the stored path so recording can
                            // continue from it.
                            recoverFromTrack(it, RecordingManager.State.PAUSED)
                        }
                        if (startDirectly)
                            routeCourseManager.start()
                    }
                }
                // The composite must be started to collect its sources; the template source is
                // added later by switchTemplate.
                composite.start()

                composite
            }
        }
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
    }

    /**
     * Going from PAUSED to STARTED closes the current segment as a pause segment and opens a new
     * one. Entering PAUSED saves the track. Entering STOPPED saves and then emits an edit request
     * once the save callback runs. Other states are ignored.
     */
    override fun onStateChanged(previous: RecordingManager.State,
                                current: RecordingManager.State) {
        oax.configuration.logger.d(javaClass.simpleName, "onStateChanged(previous: $previous, current: $current)")

        when (current) {
            RecordingManager.State.STARTED -> {
                    if (previous == RecordingManager.State.PAUSED)
                        openNewSegment(true)
            }
            RecordingManager.State.PAUSED -> {
                saveTrack()
            }
            RecordingManager.State.STOPPED -> {
                saveTrack { trackEvents.value = EditRequest(
                        EditRequest.EditType.EDIT_TRACK,
                        trackData?.getOoiId() ?: trackData?.value?.id)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Produces an object of the form {"times": [...]} that is attached to a line feature, one
     * entry per coordinate.
     */
    fun createTimesNode(times: List<Long?>): ObjectNode =
            ObjectMappers.getSharedMapper().createObjectNode().putPOJO("times", times)

    /**
     * Rebuilds the open segment from every location received since it was opened. The path always
     * ends with a single-point segment, so the open segment is second to last: with four segments,
     * index 2 is rebuilt and index 3 is replaced by a new end point. Metrics are stored as deltas
     * from lastBundle. Updates are ignored unless recording is STARTED and there are at least two
     * locations.
     */
    override fun onLocationsUpdated(locations: List<Location>) {
        if (routeCourseManager.state != RecordingManager.State.STARTED) {
            // If state is not started, we do not expect any data update
            return
        }

        val track = trackData?.value ?: return
        if (locations.size < 2) return
        var containsMockLocation = false

        val segmentCount = track.path?.segments?.count() ?: 0
        val currentSegmentIndex = segmentCount - 2

        // Example: 10 known and 15 incoming locations give 5 new ones, and takeLast(6) includes
        // the last known location so the new points join on. With no baseline the count is 0 and
        // takeLast returns the whole list.
        val knownLocationCount = min(lastLocations?.count() ?: 0, locations.count())
        val newLocationCount = locations.count() - knownLocationCount

        val newLocations: List<Location> = locations.takeLast(1 + newLocationCount)

        val locs = mutableListOf<ApiLocation>()
        val times = mutableListOf<Long?>()
        var minAltitude: Double? = null
        var maxAltitude: Double? = null
        var maxSpeed: Float? = null
        for (location in newLocations) {
            containsMockLocation =
                    containsMockLocation || location.isFromMockProvider
            locs.add(GeocodeUtils.toApiLocation(location))
            // Times of 0 or less are stored as null so the times list stays aligned with the
            // coordinates.
            times.add(location.time.takeIf { it > 0L })
            // Altitude and speed extremes cover only the taken locations, so they describe this
            // segment and not the whole track.
            if (location.hasAltitude()) {
                minAltitude = minAltitude?.let { min(it, location.altitude) } ?: location.altitude
                maxAltitude = maxAltitude?.let { max(it, location.altitude) } ?: location.altitude
            }
            if (location.hasSpeed()) {
                maxSpeed = maxSpeed?.let { max(it, location.speed) } ?: location.speed
            }
        }

        // Connect the new points to the end of the previous segment
        val previousSegmentEnd = track.path
            ?.segments
            ?.let { it.getOrNull(currentSegmentIndex - 1) }
            ?.asGeoJson()
            ?.joinedCoordinates<ApiLocation>()
            ?.lastOrNull()
        val firstLocation = locs.firstOrNull()
        if (previousSegmentEnd != null && firstLocation != null && previousSegmentEnd.distanceTo(firstLocation) > 0.1f) {
            locs.add(0, previousSegmentEnd)
        }

        // With no baseline yet all previous values are 0, so the deltas equal the totals.
        val previousAscent: Int = lastBundle?.totalAscent?.roundToInt() ?: 0

        val previousDescent: Int = lastBundle?.totalDescent?.roundToInt() ?: 0

        val previousLength: Int = lastBundle?.totalDistance?.roundToInt() ?: 0

        val previousDuration =
                if (lastBundle == null) {
                    0.0
                } else {
                    Units.time().toSeconds(
                            lastBundle!!.trackedMilliseconds)
                }
        val movedMilliseconds = lastBundle?.movedMilliseconds ?: 0L
        val movedDistance = lastBundle?.movedDistance ?: 0.0
        val latestData = routeCourseManager.latestData
        // Example: 600 m moved at baseline and 900 m now give 300 m; a negative distance delta is
        // clamped to 0.
        val deltaMovedMilliseconds = latestData.movedMilliseconds - movedMilliseconds
        val deltaMovedDistance =
                max(latestData.movedDistance - movedDistance, 0.0)
        // Average speed for the segment is the moved distance divided by the moved time, both
        // measured since the segment opened; with no moved time it is 0.
        val averageSpeed = if (deltaMovedMilliseconds > 0) {
            deltaMovedDistance / Units.time()
                    .toElapsedSeconds(
                            deltaMovedMilliseconds)
        } else 0.0

        val ascent = latestData.totalAscent.roundToInt()
        val descent = latestData.totalDescent.roundToInt()
        val length = latestData.totalDistance.roundToInt()
        val duration = Units.time().toSeconds(latestData.trackedMilliseconds)
        // Example: previous length 1200 and current length 1551 give a length delta of 351; every
        // delta is clamped at 0.
        val ascentDelta = max(ascent - previousAscent, 0)
        val descentDelta = max(descent - previousDescent, 0)
        val lengthDelta = max(length - previousLength, 0)
        val durationDelta = max(duration - previousDuration, 0.0)
        val movingTimeDelta =
                max(Units.time().toSeconds(deltaMovedMilliseconds), 0.0)
        val averageSpeedDelta =
                Units.speed().toKilometersPerHour(averageSpeed)
        val maxSpeedDelta =
            maxSpeed?.let { Units.speed().toKilometersPerHour(it.toDouble()) }

        // These keys form the segment meta of the feature collection.
        val meta = mapOf<String, Any?>(
                "ascent" to ascentDelta,
                "descent" to descentDelta,
                "length" to lengthDelta,
                "duration" to durationDelta,
                "movingTime" to movingTimeDelta,
                "averageSpeed" to averageSpeedDelta,
                "minAltitude" to minAltitude,
                "maxAltitude" to maxAltitude,
                "maxSpeed" to maxSpeedDelta
        )

        val geom = LineString.builder().coordinates(locs).build()

        val segmentDeltaCollection =
                GeoJsonFeatureCollection.builder()
                        .features(listOf(geom.asFeature(createTimesNode(times))))
                        .set("meta", meta)
                        .build()

        // Null when there are fewer than two segments (the index is -1 or -2), which starts a new
        // pair of segments instead of replacing one.
        val currentSegment = track.path?.segments?.getOrNull(currentSegmentIndex)
        val isNewSegment = currentSegment == null

        val recordedSegment = if (currentSegment != null) {
            currentSegment.newBuilder().from(segmentDeltaCollection).build()
        } else {
            val firstNewLocation = newLocations.firstOrNull()
            // A new segment starts at the first new location; its address is looked up in the
            // background and written when it arrives.
            Segment.builder().from(segmentDeltaCollection)
                    .meta(Segment.Meta.builder()
                            .point(firstNewLocation?.let { GeocodeUtils.toApiLocation(it) })
                            .inputType(InputType.RECORDED)
                            .build())
                    .build()
                    .also { s ->
                        firstNewLocation?.let {
                            resolveSegmentAddress(s, it)
                        }
                    }
        }

        // The end segment holds only the newest point and its time, so the next update or
        // openNewSegment has a point to start from.
        val lastPointGeom = LineString.builder().coordinates(listOfNotNull(locs.lastOrNull())).build()
        val lastPointCollection =
                GeoJsonFeatureCollection.builder()
                        .features(listOf(
                                (lastPointGeom.asFeature(
                                    createTimesNode(listOfNotNull(times.lastOrNull()))))
                        ))
                        .build()

        val nextSegment = Segment.builder().from(lastPointCollection)
                .meta(Segment.Meta.builder().point(locs.lastOrNull()).inputType(InputType.RECORDED).build())
                .build()


        val currentPath = track.path

        // A new pair of segments is appended; otherwise the open segment and the end segment are
        // replaced in place, so the segment count does not change.
        val newPath = if (isNewSegment) {
            currentPath.tourPathBuilderOrNew()
                    .add(recordedSegment)
                    .add(nextSegment)
                    .build()
        } else {
            currentPath.tourPathBuilderOrNew() // displaces the last two segments
                    .replace(currentSegmentIndex + 0, recordedSegment)
                    .replace(currentSegmentIndex + 1, nextSegment)
                    .build()
        }

        // The path's summary, computed from all segment metas, supplies the track-wide metrics.
        val summary = newPath.meta!!.summary

        val metrics = track.metrics.metricsBuilderOrNew()
                .length(summary.trackDistance
                                .roundToInt())
                .distance(Distance.builder().track(summary.trackDistance.roundToInt())
                                  .total(summary.length.roundToInt()).build())
                .duration(Duration.builder()
                                  .moving(summary.movingTime)
                                  .minimal(summary.duration)
                                  .build())
                .elevation(Elevation.builder()
                                   .ascent(summary.ascent.roundToInt())
                                   .descent(summary.descent.roundToInt())
                                   .maxAltitude((summary.maxAltitude ?: 0.0).roundToInt())
                                   .minAltitude((summary.minAltitude ?: 0.0).roundToInt())
                                   .build())
                .speed(Speed.builder()
                               .average(summary.averageSpeed)
                               .max(summary.maxSpeed)
                               .build())
                .build()

        trackData?.update(track.newBuilder()
                .path(newPath)
                .metrics(metrics)
                .texts(track.texts.textsBuilderOrNew()
                        .shortText(buildSummaryText(routeCourseManager.latestData))
                        .build())
                .set("containsMockLocation", containsMockLocation)
                .rawGeoJson(
                        LineString.builder().coordinates(routeCourseManager.originalLocations.map {
                            GeocodeUtils.toApiLocation(it)
                        }).build())
                .point(
                        if (track.point == null && isNewSegment) {
                            recordedSegment.meta.point
                        } else track.point)
                .build())
        // A pause segment that has gained at least two coordinates is closed by opening a new,
        // unmarked segment.
        if (geom.coordinates.size >= 2 && recordedSegment.meta?.isPauseSegment == true) {
            openNewSegment(false)
        }
    }

    /**
     * Closes the open segment at the newest known location and starts a new end segment there.
     * Needs a track with at least two segments and at least one location, otherwise returns null.
     * The new baseline for onLocationsUpdated is stored after the path update, and the closing
     * segment's address is resolved in the background.
     */
    fun openNewSegment(markAsPause: Boolean = false): Segment? {
        oax.configuration.logger.d(javaClass.simpleName, "Opening New Segment. MarkAsPause: $markAsPause, Track == null: ${trackData?.value == null}")

        // Get Current Track
        val track = trackData?.value ?: return null

        val segmentCount = track.path?.segments?.count() ?: 0

        oax.configuration.logger.d(javaClass.simpleName, "Segments Size: $segmentCount")

        // With fewer than two segments there is no open segment to close.
        if (segmentCount < 2) return null

        val latestData =
                routeCourseManager.latestData

        val lastLocations = routeCourseManager.latestLocations

        val location = lastLocations.lastOrNull()
                ?: return null

        val lastLoc = GeocodeUtils.toApiLocation(location)

        val geom = LineString.builder().coordinates(listOf(lastLoc)).build()
        val segmentDeltaCollection =
                GeoJsonFeatureCollection.builder()
                        .features(
                                listOf((geom).asFeature(createTimesNode(listOf(location.time)))))
                        .build()

        // Point segment carrying the pause flag
        val closingSegment = segmentDeltaCollection.run { Segment.builder().from(this) }.meta(
                    Segment.Meta.builder().point(lastLoc).inputType(InputType.RECORDED)
                            .isPauseSegment(markAsPause).build()).build()

        // Single point segment that continues the recording
        val nextSegment = Segment.builder().from(segmentDeltaCollection)
                .meta(Segment.Meta.builder().point(lastLoc)
                              .inputType(InputType.RECORDED).build())
                .build()

        // The end segment is normally a single point; more points mean it was not the expected end
        // point.
        val lastSegmentPointCount = track.path
            ?.segments
            ?.lastOrNull()
            ?.asGeoJson()
            ?.joinedCoordinates<ApiLocation>()
            ?.size
            ?: 0

        // A last segment with more than one point is kept and the new segments are appended
        val updatedPath = when {
            // That end segment is kept and logged as an error, and both new segments are appended;
            // for [A, B] with two points in B this gives [A, B, closing, next].
            lastSegmentPointCount > 1 -> {
                oax.configuration.logger.e("tracking_invalid_end_segment_data", "open_new_segment_end_segment_size_$lastSegmentPointCount")
                track.path.tourPathBuilderOrNew().add(closingSegment).add(nextSegment).build()
            }
            else -> {
                track.path.tourPathBuilderOrNew()
                        .replace(segmentCount - 1, closingSegment)
                        .add(nextSegment)
                        .build()
            }

        }

        // The paths are serialized only when logging is on, so normal runs skip the JSON work.
        if (oax.configuration.logger.isLogEnabled()) {
            val mapper = ObjectMapper()
            val currentPathJson = mapper.writeValueAsString(track.path)
            val updatedPathJson = mapper.writeValueAsString(updatedPath)
            oax.configuration.logger.d(this::class.java.simpleName, "Current path: $currentPathJson")
            oax.configuration.logger.d(this::class.java.simpleName, "Updated path: $updatedPathJson")
        }

        trackData?.update(track.newBuilder().path(updatedPath).build())

        // Store the bundle as last value
        this.lastBundle =
                latestData
        this.lastLocations = lastLocations

        resolveSegmentAddress(closingSegment, location)

        return closingSegment
    }

    /**
     * Geocodes in the background and writes the result into the segment once it arrives. The
     * resolved address's title is used only if the segment has no title yet, and the segment point
     * is set to the given location. The track point is set from this segment when it is the first
     * one and the track has none. A null result falls back to an address built from the location
     * alone.
     */
    fun resolveSegmentAddress(segment: Segment, location: Location) {
        oax.util().block { addressResolver.resolve(location) }
            .async(ResultListener { resolvedAddress ->
                val address = resolvedAddress ?: ResolvedAddress(location)
                // The track may have changed meanwhile, so look the segment up again
                val latestTrack = trackData?.value ?: return@ResultListener
                val latestPath = latestTrack.path ?: return@ResultListener
                val segmentIndex = latestPath.indexOfSegment(segment.id)
                // The segment may have been removed meanwhile, for example by saveTrack; then the
                // result is discarded.
                if (segmentIndex == -1) return@ResultListener

                val segmentToUpdate = latestPath.segments[segmentIndex] ?: return@ResultListener
                val updatedSegment = segmentToUpdate.newBuilder()
                    .meta(
                        segmentToUpdate.meta.segmentMetaBuilderOrNew()
                                .title(segmentToUpdate.meta?.title ?: address.title())
                                .point(GeocodeUtils.toApiLocation(location))
                                .address(GeocodeUtils.toAddress(address))
                                .build())
                    .build()

                trackData?.update(latestTrack.newBuilder()
                        .path(latestPath.newBuilder()
                                      .replace(segmentIndex, updatedSegment)
                                      .build())
                        .point(
                                if (latestTrack.point == null && segmentIndex == 0) {
                                    updatedSegment.meta.point
                                } else latestTrack.point)
                        .build())
            })
    }

    /**
     * Rebuilds a collector state from a stored track so the manager can continue it. Totals,
     * extremes and durations come from the path summary, while altitude, bearing and position come
     * from the last coordinate that has each. All values that are not stored in the track, such as
     * speeds and rates, start at 0.
     */
    fun recoverFromTrack(track: Track, state: RecordingManager.State) {
        // Every path coordinate is converted back to a Location, so the manager gets the full
        // location history of the track.
        val locations = ArrayList<Location>(
            track.path?.asGeoJson()?.joinedCoordinates<ApiLocation>()
                ?.map { apiLocation: ApiLocation -> GeocodeUtils.toLocation(apiLocation) }
                ?: mutableListOf<Location>())

        val latestData = DataCollectorBundle()
        latestData.totalAscent = track.path.meta.summary.ascent
        latestData.totalDescent = track.path.meta.summary.descent
        latestData.totalDistance = track.path.meta.summary.length
        latestData.minAltitude = track.path.meta.summary.minAltitude ?: 0.0
        latestData.maxAltitude = track.path.meta.summary.maxAltitude ?: 0.0
        latestData.currentAltitude = locations.findLast { (it.hasAltitude()) }?.altitude ?: 0.0
        latestData.currentSpeed = 0.0
        latestData.maxSpeed = track.path.meta.summary.maxSpeed ?: 0.0
        latestData.averageSpeed = 0.0
        latestData.totalAverageSpeed = 0.0
        latestData.acceleration = 0.0
        latestData.minutesPerMeter = 0.0
        latestData.averageMinutesPerMeter = 0.0
        latestData.metersPerMinute = 0.0
        latestData.averageMetersPerMinute = 0.0
        latestData.climbRate = 0.0
        latestData.bearing = locations.findLast { (it.hasBearing()) }?.bearing ?: 0f
        latestData.trackedMilliseconds = Units.time().toMilliseconds(
            track.path.meta.summary.duration)
        latestData.movedMilliseconds = Units.time()
            .toMilliseconds(
                track.path.meta.summary.movingTime.toDouble())
        latestData.pausedMilliseconds = 0L
        latestData.gpsAccuracy = 0f
        latestData.gpsSignalStrength = 0
        latestData.latitude = locations.lastOrNull()?.latitude ?: 0.0
        latestData.longitude = locations.lastOrNull()?.longitude ?: 0.0

        routeCourseManager.recoverState(latestData, locations, state)
    }

    /**
     * With a null icon setWaypoint adds no waypoint, and it removes the closest stored one only if
     * the segment had an icon.
     */
    fun removeWaypoint(segmentId: String) =
            setWaypoint(segmentId, null, null, null)

    fun getApplication(): Application {
        return application
    }

    fun getTrackEvents(): LiveData<EditRequest> {
        return trackEvents
    }
    fun getStateData(): LiveData<LoadState> {
        return stateData
    }

    /**
     * When the route manager drops its route, the template is cleared with it.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (newRoute == null) {
            resetTemplate()
        }
    }

    /**
     * Returns a text with the collector's current values only when settings allow tracking,
     * otherwise null. Example: 50 m ascent over 2000 m gives 0.025, shown as 2.5 %.
     */
    fun buildSummaryText(data: DataCollectorBundle): String? {
        if (settings?.isTrackingAllowed() == true) {
            val ascentPerDistance = data.totalAscent / data.totalDistance
            return "TotalDistance: ${
                formatDistance(data.totalDistance)} m\nTotalAscent: ${
                formatDistance(data.totalAscent) } m\nTotalDescent: ${formatDistance(data.totalDescent) } m\nMinAltitude: ${
                formatDistance(data.minAltitude) } m\nMaxAltitude: ${
                formatDistance(data.maxAltitude)} m\nAverageSpeed: ${
                formatSpeed(Units.speed().toKilometersPerHour(data.averageSpeed), 2)} km/h\nMaxSpeed: ${
                Units.speed().toKilometersPerHour(data.maxSpeed)} km/h\nAscentPerDistance: ${formatSpeed(ascentPerDistance * 100, 2) } %"
        }
        return null
    }

    /**
     * Auto-saves the track while recording is STARTED whenever the recorded time reaches a whole
     * multiple of 120 seconds.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        if (routeCourseManager.state != RecordingManager.State.STARTED) return
        val initial = !hasRecording() && hasRecording()
        // Integer division drops milliseconds: 240500 ms gives 240 s, a multiple of 120, so the
        // track is saved; 241000 ms gives 241 and resets the flag. autoSaved limits the saves to
        // one per such second even when several updates arrive within it.
        if (initial || (data.recordedMilliseconds / 1000 % 120) == 0L) {
            if (initial) {
                Logger.log("javaClass", "Initial save of the track object")
            }
            if (!autoSaved) {
                saveTrack()
                autoSaved = true
            }
        } else {
            autoSaved = false
        }
    }


    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
    }

    /**
     * The template geometry, ready for display or matching, with the category it should give the
     * track.
     */
    class TemplateData(val featureCollection: GeoJsonFeatureCollection, val category: CategoryTree)
    /**
     * Loads a tour or track by id and turns it into TemplateData. In NAVIGATION mode the geometry
     * is routed through the navigation module; otherwise it is only normalized. On any failure the
     * value is set to null. When deleteTemplate is set, the template is removed locally after it
     * has loaded.
     */
    class TemplateLoader(application: Application,
                         val templateMode: TemplateMode, val templateId: String,
                         val templateShareToken: String?, private val deleteTemplate: Boolean) : BaseLoader<TemplateData>(application) {

        /**
         * The request chain runs only after loadMaps has found the active map's routing sources.
         * The OOI is loaded with edit=true and, when present, the share token; then its category
         * tree is loaded for its type, and the geometry and category are resolved from both.
         */
        override fun load() {
            // Set only when the feature flag is on and tracking is allowed; the result then
            // carries the input route and routing settings for debugging.
            var debugInput: GeoJson? = null
            loadMaps { mapSources ->
                val mutableExtraQueryParameters = mutableMapOf<String, Any>(
                        "edit" to "true")
                if (templateShareToken != null) {
                    mutableExtraQueryParameters["share"] = templateShareToken
                }
                oa.contents().mutate(extraQueryParameters = mutableExtraQueryParameters)
                        .loadOoi(templateId)
                        .chain<Pair<OoiDetailed, CategoryTree>> {
                            oa.routing().loadTree(it.type).transform { tree ->
                                Pair(it, tree)
                            }
                        }
                        .chain { templateOoiAndTree ->
                            val input = when (templateOoiAndTree.first.type) {
                                // Tours and tracks use their path's GeoJSON if they have one and
                                // their plain geometry otherwise; any other type ends the chain
                                // with null.
                                OoiType.TOUR -> (templateOoiAndTree.first as Tour).let { it.path?.toGeoJson() ?: it.geoJson }
                                OoiType.TRACK -> (templateOoiAndTree.first as Track).let { it.path?.toGeoJson() ?: it.geoJson }
                                else -> return@chain ResultRequest(null)
                            }
                            // The template's category must be found in its type's tree, otherwise
                            // the chain ends with null.
                            val category = templateOoiAndTree.second.findCategory(templateOoiAndTree.first.category.id) ?: return@chain ResultRequest(null)
                            if (FeatureFlags.isEnabled(application)
                                    && OAApplication.settings(application)?.isTrackingAllowed() == true) {
                                debugInput = input
                            }
                            if (templateMode == TemplateMode.NAVIGATION) {
                                // Developer settings can turn off snapping to the network and
                                // manual segments for the query.
                                val skipSnapToNetwork = OAApplication.settings(application.applicationContext)?.isSnapToNetworkDisabled() ?: false
                                val disableManualSegments = OAApplication.settings(application.applicationContext)?.isManualSegmentsDisabled() ?: false
                                val query = NavigationQuery.builder()
                                        .sources(mapSources)
                                        .profile(category.routing?.routingProfile)
                                        .speed(category.routing?.speed?.default)
                                        .skipSnapToNetwork(skipSnapToNetwork).fallbackLanguageCode(
                                                NavigationUtils.fallbackLanguage(
                                                        application))
                                        .enableManualSegments(disableManualSegments.not())
                                        .also { builder ->
                                            NavigationUtils.navigationQuantityFormat(
                                                    application.applicationContext)?.let {
                                                builder.quantityFormat(it)
                                            }
                                        }
                                        .build()

                                // Reads developer-mode preferences; only with developer mode on, a
                                // custom server selected, and a hostname other than "Default" is
                                // the navigation module set to rewrite the request host.
                                val navigationModule = with(oa.context) {
                                    val developerModeEnabled =
                                            PreferenceManager.getDefaultSharedPreferences(this)
                                                    .getBoolean(getString(
                                                            com.zendelix.navigation.R.string.preference_key_app_developer_mode_active),
                                                            false)
                                    val serverUseCustom = PreferenceManager.getDefaultSharedPreferences(
                                            this).getString(getString(
                                            com.zendelix.navigation.R.string.preference_key_app_developer_navigation_server),
                                            "").equals(getString(
                                            com.zendelix.navigation.R.string.preference_value_app_developer_navigation_server_custom))
                                    val developerNavigationServer =
                                            PreferenceManager.getDefaultSharedPreferences(
                                                    this).getString(getString(
                                                    com.zendelix.navigation.R.string.preference_key_app_developer_navigation_server_other_hostname),
                                                    getString(
                                                            com.zendelix.navigation.R.string.preference_value_app_developer_navigation_server_default))

                                    oa.navigation().also { module: NavigationModule ->
                                        // Developer mode may redirect navigation requests to another host
                                        if (developerModeEnabled && serverUseCustom && developerNavigationServer != null && developerNavigationServer != "Default") {
                                            val requestDelegate = HostRewriteRequestDelegate(
                                                    developerNavigationServer)
                                            module.configuration  =
                                                    module.configuration.newBuilder()
                                                            .requestDelegate(requestDelegate)
                                                            .build()
                                        }
                                    }
                                }

                                val ownedContent = RepositoryManager.instance(application).utils().isOwnedContent(templateOoiAndTree.first)
                                val unsyncedContent = RepositoryManager.instance(application).utils().isUnsyncedContent(templateOoiAndTree.first)
                                // Owned content that is not yet synced, and content of others that
                                // is not published, is routed from its own geometry; everything
                                // else is loaded by id, so the server uses its stored version.
                                when {
                                    ownedContent && unsyncedContent ||
                                    !ownedContent && templateOoiAndTree.first.meta.workflow != Meta.WorkflowState.PUBLISHED -> {
                                        // Snapping is skipped only when the geometry has crossing
                                        // features and the content is unsynced; in every other
                                        // case of this branch it is forced on.
                                        val skipSnapping = NavigationUtils.containsCrossingFeatures(input) && unsyncedContent
                                        val editedQuery = if (skipSnapping) {
                                            query.newBuilder()
                                                    .skipSnapToNetwork(true)
                                                    .build()
                                        } else {
                                            query.newBuilder().skipSnapToNetwork(false).build()
                                        }
                                        navigationModule.loadNavigationGeoJson(input, editedQuery)
                                    }
                                    else -> {
                                        navigationModule.loadNavigationGeoJson(templateOoiAndTree.first.id, query)
                                    }
                                }.transform { templatePath ->
                                    Pair(templatePath, category)
                                }
                            } else {
                                ResultRequest(Pair(input.let(GeoJsonUtils::normalize), category))
                            }
                        }
                        .async(ResultListener { pair ->
                            if (pair == null || pair.first == null) {
                                value = null
                                return@ResultListener
                            }
                            var inputCollection = pair.first
                            val category = pair.second
                            debugInput?.let { input ->
                                inputCollection = inputCollection.newBuilder()
                                        .set("inputRoute", input)
                                        .set("inputProfile", category.routing?.routingProfile)
                                        .set("inputSpeed", category.routing?.speed?.default)
                                        .set("inputSources", mapSources.joinToString(",") { it.mRawValue })
                                        .build()

                            }
                            // The value is published before the deletions start, so the template
                            // is delivered even if they fail.
                            value = TemplateData(inputCollection, category)
                            if (deleteTemplate) {
                                // The id is deleted from both the tracks and the tours
                                // repositories, whichever of them holds it; the results are not
                                // observed.
                                RepositoryManager.instance(application).tracks.deleteByIds(
                                        CollectionUtils.wrap(templateId))?.async(null)
                                RepositoryManager.instance(application).tours.deleteByIds(
                                        CollectionUtils.wrap(templateId))?.async(null)
                            }
                        })
            }
        }

        /**
         * Observes the user-maps LiveData once and passes the active map's routing sources to the
         * callback. If no maps or no active map are available, the callback is never called and
         * load produces no value.
         */
        fun loadMaps(callback: (Set<RoutingModule.RoutingSource>) -> Unit) {
            UserMapsLiveData.getInstance(application).observeOnce(Observer { userMaps ->
                if (userMaps == null) return@Observer

                val map = userMaps.activeMap(application) ?: return@Observer

                map.routingSources().let(callback)
            })
        }


    }

}
