/*
 * A view model that lets the user crop a loaded track to the stretch between a start and an end
 * fraction of its length. When a track already carries cut times, it first swaps in the stored
 * original path so the crop starts from the full route. It then samples 201 evenly spaced
 * locations along the track inside an SDK block and posts them as a preview. addCropMarker turns
 * the two fractions into preview samples, splits the track at those samples, drops the segments
 * outside them, writes cut times and a scaled length into the summary, and pushes the result
 * through update. saveCrop stores the cut times together with the uncropped path as the original,
 * and discardCrop puts the loaded track back.
 */
package app.crop

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.getMetrics
import app.extensions.indexOfSegment
import app.extensions.observeValue
import app.extensions.originalPathBuilderOrNew
import app.geo.LocationDataCache
import app.geo.RouteEditor
import app.livedata.OoiDetailViewModel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.verbose.Track
import kotlin.math.roundToInt

class TrackCropViewModel(application: Application) :
    BaseViewModel(application) {

    /**
     * Holds the track the samples came from and one location per sample. A sample is null when the
     * track has no positive metrics length or when its target lies beyond the walked coordinates.
     * The last field is the ratio of the summary length to the measured coordinate length.
     */
    class CropPreview(
        val track: Track,
        val cropLocations: List<CropLocation?>,
        val distanceErrorFactor: Double
    )

    /**
     * locationNumber indexes the segment's joined coordinates, and calculateCutTimes also uses it
     * to index a feature's times list.
     */
    data class CropLocation(
        val segmentId: String,
        val point: ApiLocation,
        val locationNumber: Int
    )

    private val sdk = OAX(application)

    private val cropPreview = MutableLiveData<CropPreview>()

    /**
     * 201 samples put one sample at every half percent: sample i lies at i/200 of the length, so
     * sample 100 is at 50%.
     */
    val sampleCount = 201

    // Open changes

    var track: Track? = null
        private set
    /**
     * Set to true when addCropMarker starts a partial crop, and cleared by saveCrop and
     * discardCrop.
     */
    var cropping = false
        private set

    /**
     * These are millisecond offsets from the path's first time to the cut points;
     * calculateCutTimes resets and fills them, and saveCrop writes them into the summary.
     */
    var cutStartTime = 0L
        private set
    var cutEndTime = 0L
        private set

    override fun loadTrack(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiDetailViewModel<Track> {
        val viewModel = super.loadTrack(application, id, fragmentArgs, initialArgs)

        // Each value the detail view model delivers runs through onTrackLoaded.
        viewModel.observeValue { track ->
            onTrackLoaded(track)
        }

        return viewModel
    }

    private fun onTrackLoaded(sourceTrack: Track?) {
        var track = sourceTrack ?: return

        // A track that was cropped before gets its original path back, with the cut metrics
        if (track.path?.original != null && track.path?.original?.meta != null &&
            track.path?.meta?.summary?.cutStartTime != null &&
            track.path?.meta?.summary?.cutEndTime != null) {

            val originalPath = track.path.original

            // The restored path keeps originalPath as its own original, so a later save can still
            // reach the uncropped route.
            val restoredPath = track.path.newBuilder()
                .meta(originalPath.meta)
                .segments(originalPath.segments)
                .original(originalPath)
                .build()

            // Metrics are recomputed for the restored geometry, but the speed is carried over from
            // the loaded track.
            val metrics = restoredPath.getMetrics(true)?.newBuilder()
                ?.speed(track.metrics?.speed)
                ?.build()

            update {
                this.point(restoredPath.point)
                this.path(restoredPath)
                this.bbox(restoredPath.bbox)
                this.metrics(metrics)
            }

            // The local copy is rebuilt to match what update pushed, so the preview and later
            // crops use the restored geometry.
            track = track.newBuilder()
                .path(restoredPath)
                .metrics(metrics)
                .point(restoredPath.point)
                .build()
        }

        this.track = track
        // cutEndTime starts at the full duration, so saving without moving the markers keeps the
        // whole time span.
        this.cutEndTime = calculateDuration(track.path?.segments ?: emptyList())

        // Async calculate the crop preview
        computeCropPreviewAsync(track)
    }

    private fun postCropPreview(cropPreview: CropPreview) {
        this.cropPreview.value = cropPreview
    }

    fun computeCropPreviewAsync(track: Track) {
        // The preview is built inside the SDK block, and its result reaches postCropPreview
        // through the async callback, which sets the LiveData value.
        sdk.util().block {
            buildCropPreview(track)
        }.async {
            postCropPreview(it)
        }
    }

    private fun buildCropPreview(track: Track): CropPreview {
        // The measured length adds straight-line distances between consecutive joined coordinates
        // of each segment. The fold carries the previous location, starting from null, so a
        // segment with a single coordinate adds 0.
        val measuredLength = track.path?.segments?.fold(0F) { sum, segment ->
            var distance = 0F
            segment.main.joinedCoordinates().fold<ApiLocation, ApiLocation?>(null) { prev, location ->
                if (prev != null) {
                    distance += prev.distanceTo(location)
                }

                return@fold location
            }

            return@fold sum + distance
        } ?: 0F

        // For example, a summary of 10,500 m against 10,000 m measured gives a factor of 1.05,
        // which addCropMarker later applies to the cropped length.
        val summaryLength = track.path?.meta?.summary?.length ?: 0.0

        // Ratio of the summary length to the length measured along the coordinates
        val distanceFactor = summaryLength / measuredLength

        val locations = mutableListOf<CropLocation?>()
        // Sample i asks for i/(sampleCount-1) of the length, so both 0 and 1 are included.
        repeat(sampleCount) {
            val percentage = it / (sampleCount - 1.0)
            locations.add(findCropLocation(track, percentage))
        }
        return CropPreview(track, locations, distanceFactor)
    }

    /**
     * Skips whole segments by their stated length until the target falls inside one, then walks
     * that segment's coordinates adding measured distances. For example, with a metrics length of
     * 1,000 and a percentage of 0.25, the target is 250: a first segment of length 200 is skipped
     * with the sum at 200, and the second is walked until the sum reaches 250.
     */
    fun findCropLocation(track: Track, percentage: Double): CropLocation? {
        var distanceSum = 0.0
        var location: CropLocation? = null

        val totalDistance = track.metrics?.length ?: 0
        if (totalDistance <= 0) {
            return null
        }

        val targetDistance = totalDistance * percentage

        for (segment in track.path.segments) {
            if (location != null) {
                break
            }

            val segmentDistance = segment.length

            // A segment is skipped only when the target lies strictly beyond its end, so a target
            // of 0 stops in the first segment.
            if (targetDistance > distanceSum + segmentDistance) {
                distanceSum += segmentDistance
                continue
            }

            val locations = segment.main.joinedCoordinates()

            for ((index, value) in locations.withIndex()) {
                if (index == 0) {
                    continue
                }

                if (index > locations.size) {
                    break
                }

                val previous = locations[index - 1]
                distanceSum += value.distanceTo(previous)

                // The match is the first coordinate that reaches or passes the target, so
                // locationNumber is at least 1. The inner break ends this segment, and the check
                // at the top of the outer loop ends the search.
                if (location == null && distanceSum >= targetDistance) {
                    location = CropLocation(segment.id, value, index)
                    break
                }
            }
        }

        return location
    }

    override fun onCleared() {
        super.onCleared()

        sdk.cancel()
    }

    val cropPreviewLiveData: LiveData<CropPreview>
        get() = cropPreview

    /**
     * Both percentages are fractions from 0 to 1. Nothing happens without a loaded track, a path
     * summary and a posted preview.
     */
    fun addCropMarker(
        percentageStart: Double,
        percentageEnd: Double
    ) {
        val track = track ?: return

        if (track.path?.meta?.summary == null) {
            return
        }
        val cropPreview = cropPreview.value ?: return

        // For example, a start of 0.25 gives 50.0 and indexStart 50, and an end of 0.9 gives
        // indexEnd 180.
        val index = (sampleCount - 1) * percentageStart

        val indexStart = index.roundToInt()
        val indexEnd = ((sampleCount - 1) * percentageEnd).roundToInt()

        if (percentageStart < 0 ||
            percentageStart > percentageEnd ||
            percentageEnd > 1 ||
            indexStart > cropPreview.cropLocations.size ||
            indexEnd > cropPreview.cropLocations.size) {
            return
        }

        // A marker pair covering the whole track only resets the cut times; the path is neither
        // split nor updated.
        if (indexStart == 0 && indexEnd == sampleCount - 1) {
            this.cutStartTime = 0
            this.cutEndTime = calculateDuration(track.path.segments)
        } else {

            cropping = true

            // Sample k is read from slot k-1, so indexStart 50 uses cropLocations[49]. A start at
            // index 0, an end at index 200 or 0, or a null sample means there is no cut on that
            // side.
            val locationStart = if (indexStart == 0) null else cropPreview.cropLocations[indexStart - 1]
            val locationEnd = if (indexEnd == sampleCount - 1 || indexEnd == 0) null else cropPreview.cropLocations[indexEnd - 1]

            val startSegmentId: String? = locationStart?.segmentId
            var endSegmentId: String? = locationEnd?.segmentId

            // Add split points and keep track of the new segment ids
            val locationDataCache = LocationDataCache(getApplication())

            // The average track speed is used if present, otherwise the default routing speed.
            val tourSpeed = track.metrics?.speed?.average ?: RoutingModule.DEFAULT_ROUTING.speed.default

            var updatedTrack = track

            // If either split returns null, the crop is abandoned with cropping already set to
            // true.
            if (locationStart != null) {
                updatedTrack = RouteEditor.splitTrackAtPoint(
                    updatedTrack,
                    startSegmentId ?: locationStart.segmentId,
                    locationStart.point,
                    0.0,
                    tourSpeed,
                    locationDataCache,
                    track.category
                ) ?: return
            }

            if (locationEnd != null) {
                // The start split can add segments ahead of the end segment, so the end segment's
                // old index is shifted by how many segments were added. For example, index 3 plus
                // one added segment becomes index 4 in the updated track.
                val segmentSizeDiff = updatedTrack.path.segments.size - track.path.segments.size

                if (segmentSizeDiff != 0) {
                    val endSegmentIndex = track.path.indexOfSegment(locationEnd.segmentId) + segmentSizeDiff
                    // If the shifted index falls beyond the last segment, the crop is abandoned.
                    if (endSegmentIndex >= updatedTrack.path.segments.size) {
                        return
                    }

                    endSegmentId = updatedTrack.path.segments[endSegmentIndex].id
                }

                updatedTrack = RouteEditor.splitTrackAtPoint(
                    updatedTrack,
                    endSegmentId ?: locationEnd.segmentId,
                    locationEnd.point,
                    0.0,
                    tourSpeed,
                    locationDataCache,
                    track.category
                ) ?: return
            }

            val newPathBuilder = updatedTrack.path.newBuilder()

            var offset = 0

            // Removes every segment up to and including the one still carrying startSegmentId.
            // offset counts these removals so that later indices can be read against the shortened
            // builder.
            if (startSegmentId != null) {
                val startSegmentIndex = updatedTrack.path.indexOfSegment(startSegmentId)
                if (startSegmentIndex >= 0) {
                    repeat(startSegmentIndex + 1) {
                        newPathBuilder.remove(0)
                        offset++
                    }
                }
            }

            if (endSegmentId != null) {
                // The index after the end segment, in the path without the removed head.
                val endSegmentIndex = updatedTrack.path.indexOfSegment(endSegmentId) - offset + 1
                if (endSegmentIndex >= 0) {
                    // Removes the tail at one fixed index until it is gone. For example, with 10
                    // segments, offset 3 and the end segment at 6, endSegmentIndex is 4, and
                    // 10-3-4 = 3 removals at index 4 leave 4 segments.
                    repeat(updatedTrack.path.segments.size - offset - endSegmentIndex) {
                        newPathBuilder.remove(endSegmentIndex)
                    }
                }
            }

            // Add summary times to path
            val times = calculateCutTimes(locationStart, locationEnd, percentageStart, percentageEnd)

            // The summary is rewritten only when cut times were found. Its length is scaled by the
            // preview's distance factor, or by 1.0 when there is no preview.
            if (times != null) {
                val newSummary =
                    updatedTrack.path.meta.summary.newBuilder()
                    .cutEndTime(times.second)
                    .cutStartTime(times.first)
                    .length(updatedTrack.path.meta.summary.length * (this.cropPreview.value?.distanceErrorFactor ?: 1.0))
                    .build()

                val newMeta = updatedTrack.path.meta.newBuilder()
                    .summary(newSummary)
                    .build()

                newPathBuilder.meta(newMeta)
            }

            val path = newPathBuilder.build()
            // The normalized path, not the raw builder output, is what reaches the editor.
            val normalized = RouteEditor.normalizePath(path)

            update {
                this.point(normalized.point)
                this.path(normalized)
                this.bbox(normalized.bbox)
                this.metrics(normalized.getMetrics(true))
            }
        }
    }

    /**
     * Walks the loaded track's segments, not the cropped one. It fills the fields cutStartTime and
     * cutEndTime with durations from the path's start, and returns absolute start and end times,
     * or null when both of those stay 0.
     */
    fun calculateCutTimes(locationStart: CropLocation?, locationEnd: CropLocation?, percentageStart: Double, percentageEnd: Double): Pair<Long, Long>? {
        val track = this.track ?: return null

        cutStartTime = 0L
        cutEndTime = 0L

        var cutStartMillis = 0L
        var cutEndMillis = 0L

        // Figure out the new summary cut times
        var hasTimeAttr = true
        // Whether the segment of the start or end cut point was passed; a missing point counts
        // from the track's start.
        var startPassed = locationStart == null
        var endPassed = locationEnd == null
        // A single feature without one time per coordinate stops the walk and switches to the
        // percentage fallback below.
        for (segment in track.path.segments) {

            if (!hasTimeAttr) {
                break
            }

            for (feature in segment.main.features) {
                val times = mutableListOf<Long>()
                feature.properties?.path("times")?.forEach {
                    times.add(it.asLong())
                }

                // Without a time for every coordinate the times can't be used
                if (times.size != feature.joinedCoordinates().size) {
                    hasTimeAttr = false
                    break
                }

                val duration = times[times.size - 1] - times[0]
                // For a start cut in segment 2 and an end cut in segment 4: segments 0 and 1 add
                // to both times, segment 2 adds a partial to the start and its whole duration to
                // the end, segment 3 adds its whole duration to the end, and segment 4 adds a
                // partial to the end.
                if (locationStart?.segmentId != segment.id && locationEnd?.segmentId != segment.id) {
                    // Segments before a cut point's segment add their whole duration to its time.
                    if (!startPassed) cutStartTime += duration
                    if (!endPassed) cutEndTime += duration
                } else {
                    // The start point's segment counts whole for an end point further on.
                    if (!endPassed && locationEnd?.segmentId != segment.id) cutEndTime += duration
                    if (locationStart != null && locationStart.segmentId == segment.id) {
                        if (times.size > locationStart.locationNumber) {

                            cutStartMillis = times[locationStart.locationNumber]
                            // A time of 0 counts as missing, so the next non-zero time in the
                            // feature is used instead.
                            if (cutStartMillis == 0L) {
                                // Look for next available time
                                for (i in locationStart.locationNumber + 1 until times.size) {
                                    if (times[i] != 0L) {
                                        cutStartMillis = times[i]
                                        break
                                    }
                                }
                            }

                            // segment duration until cut point
                            cutStartTime += cutStartMillis - times[0]
                        }
                    }

                    if (locationEnd != null &&
                        locationEnd.segmentId == segment.id &&
                        times.size > locationEnd.locationNumber) {

                        cutEndMillis = times[locationEnd.locationNumber]
                        if (cutEndMillis == 0L) {
                            // Look for next available time
                            for (i in locationEnd.locationNumber + 1 until times.size) {
                                if (times[i] != 0L) {
                                    cutEndMillis = times[i]
                                    break
                                }
                            }
                        }

                        // segment duration until cut point
                        cutEndTime += cutEndMillis - times[0]
                    }

                    // With no start time found yet, the first time of the path's first feature
                    // stands in; the end falls back to the last time of its last feature.
                    if (cutStartMillis == 0L) {
                        val firstTimes = mutableListOf<Long>()
                        track.path.segments.firstOrNull()?.main?.features?.firstOrNull()
                            ?.properties?.path("times")?.forEach { firstTimes.add(it.asLong()) }
                        cutStartMillis = firstTimes.firstOrNull() ?: 0L
                    }
                    if (cutEndMillis == 0L) {
                        val endTimes = mutableListOf<Long>()
                        track.path.segments.lastOrNull()?.main?.features?.lastOrNull()
                            ?.properties?.path("times")?.forEach { endTimes.add(it.asLong()) }
                        cutEndMillis = endTimes.lastOrNull() ?: 0L
                    }
                }
            }
            // The passed flags are updated only after a segment has been handled, so the cut
            // segment itself still takes the partial branch.
            startPassed = startPassed || locationStart?.segmentId == segment.id
            endPassed = endPassed || locationEnd?.segmentId == segment.id
        }

        // In this fallback both pairs of values are relative durations. For example, 3,600,000 ms
        // with percentages 0.25 and 0.75 gives 900,000 and 2,700,000.
        if (!hasTimeAttr) {

            // fallback using the whole duration and relative percentages
            val segmentsDurationMillis = calculateDuration(track.path.segments).toDouble()

            cutStartMillis = (percentageStart * segmentsDurationMillis).toLong()
            cutStartTime = cutStartMillis
            cutEndMillis = (segmentsDurationMillis * percentageEnd).toLong()
            cutEndTime = cutEndMillis
        }

        // A zero end time means the whole duration.
        if (cutEndTime == 0L) {
            cutEndTime = calculateDuration(track.path.segments)
        }

        // A null result leaves the summary of the cropped path unchanged in addCropMarker.
        if (cutStartMillis == 0L && cutEndMillis == 0L) {
            return null
        }

        return Pair(cutStartMillis, cutEndMillis)
    }

    /**
     * Duration is the last time of the last feature minus the first time of the first feature; for
     * example, times of 1,000 and 4,600,000 give 4,599,000. It returns 0 for no segments, no
     * features, or when either feature lacks a time per coordinate.
     */
    fun calculateDuration(segments: List<Segment>): Long {
        if (segments.isEmpty()) {
            return 0L
        }

        val firstFeature = segments.firstOrNull()?.main?.features?.firstOrNull() ?: return 0L
        val lastFeature = segments.lastOrNull()?.main?.features?.lastOrNull() ?: return 0L

        val startTimes = mutableListOf<Long>()
        val endTimes = mutableListOf<Long>()
        firstFeature.properties?.path("times")?.forEach { startTimes.add(it.asLong()) }
        lastFeature.properties?.path("times")?.forEach { endTimes.add(it.asLong()) }

        if (startTimes.size != firstFeature.joinedCoordinates().size ||
            endTimes.size != lastFeature.joinedCoordinates().size ||
            endTimes.lastOrNull() == null ||
            startTimes.lastOrNull() == null) {
            return 0L
        }
        return endTimes.last() - startTimes.first()
    }

    /**
     * The cut times are written only when the loaded path has a summary with neither cut time set.
     * In every case cropping is cleared and the screen closes as saved.
     */
    fun saveCrop() {

        val track = trackLiveData().value ?: return

        var path = track.path ?: return

        // Look for changed tour path
        val editedPath = this.track?.path

        if (editedPath != null && editedPath.meta?.summary != null &&
            editedPath.meta?.summary?.cutStartTime == null && editedPath.meta?.summary?.cutEndTime == null) {
            // Copy over the summary crop values
            val original = editedPath.original.originalPathBuilderOrNew()
                .from(editedPath)
                .build()

            // The cut times are taken from the fields last set by calculateCutTimes, addCropMarker
            // or onTrackLoaded.
            val summary = track.path?.meta?.summary
                ?.newBuilder()
                ?.cutStartTime(cutStartTime)
                ?.cutEndTime(cutEndTime)
                ?.build()

            val meta = track.path?.meta
                ?.newBuilder()
                ?.summary(summary ?: track.path?.meta?.summary)
                ?.build()

            path = path.newBuilder()
                .meta(meta ?: track.path?.meta)
                .original(original)
                .build()

            update {
                this.path(path)
                this.point(path.point)
                this.bbox(path.bbox)
                this.metrics(path.getMetrics())
            }
        }

        cropping = false

        navigate(Navigator.NavigationEvent.CLOSE_SAVED)
    }

    /**
     * This puts the loaded track back into the edited LiveData. cutStartTime and cutEndTime keep
     * their last values.
     */
    fun discardCrop() {
        cropping = false

        // Restore the loaded track
        editedTrackLiveData().value = track
    }
}
