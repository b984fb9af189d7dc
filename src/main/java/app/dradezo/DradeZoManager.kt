/*
 * Drives audio-guide playback from location updates. Each location builds a padded bounding box;
 * guides are reloaded from the API only when that box has moved far enough from the last one, then
 * kept if the user is inside their radius, sorted by distance and handed to DradeZoQueue. The
 * queue reports added or inserted items back through its listener, and those items are forwarded
 * to the PlayerConnection. start attaches a player listener that tracks the current item, updates
 * stats and analytics and notifies DradeZoListeners; stop resets the player, queue and cached
 * area.
 */
package app.dradezo

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.AppIntents
import app.extensions.GeocodeUtils
import app.extensions.getRadiusOrDefault
import app.fragments.AnalyticsEvents
import app.geometry.toPolygon
import app.measurement.GeoMeasurement
import app.utils.SingletonHolder
import kotlinx.coroutines.launch

class DradeZoManager private constructor(
        private val context: Context) : Observer<Location?>, DradeZoQueue.Listener {
    interface DradeZoListener {
        fun onActiveChanged(started: Boolean)
        fun onMediaItemChanged(mediaItem: MediaItem?, detailed: OoiDetailed?)
        fun onPausedChanged(paused: Boolean)
    }

    private val connection: PlayerConnection
    private val api: OAX
    private val queue: DradeZoQueue
    private val stats: DradeZoStats
    /**
     * The box of the last API request; together with audioGuides it caches one loaded area, and
     * stop resets both so the next location forces a reload.
     */
    private var lastBbox: BoundingBox? = null
    private var audioGuides: List<OoiDetailed>? = null
    /**
     * Set to true only at the end of start and to false in stop; playDradeZo and queueDradeZo do
     * nothing while it is false.
     */
    var isStarted: Boolean = false
        private set
    private var currentMediaItem: MediaItem? = null
    private var currentDetailed: OoiDetailed? = null

    init {
        api = OAX(context)
        connection = PlayerConnection.get(context)
        queue = DradeZoQueue.getInstance(context)
        stats = DradeZoStats(context)
        // Registered once for the life of this instance, so every queue addition reaches
        // onMediaItemsAdded or onMediaItemsInserted; nothing here removes it.
        queue.addListener(this)
    }

    private val listeners = ArrayList<DradeZoListener>()
    fun addListener(listener: DradeZoListener) {
        // The contains check stops one listener from being called twice for the same event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: DradeZoListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    private fun notifyActiveChanged() {
        for (l: DradeZoListener in listeners) {
            l.onActiveChanged(isStarted)
        }
    }

    private fun notifyPausedChanged(paused: Boolean) {
        for (l: DradeZoListener in listeners) {
            l.onPausedChanged(paused)
        }
    }

    private fun notifyMediaItemChanged(mediaItem: MediaItem?, detailed: OoiDetailed?) {
        for (l: DradeZoListener in listeners) {
            l.onMediaItemChanged(mediaItem, detailed)
        }
    }

    override fun onMediaItemsAdded(mediaItems: List<MediaItem>) {
        connection.addMediaItems(mediaItems)
    }

    override fun onMediaItemsInserted(index: Int, mediaItems: List<MediaItem>) {
        connection.addMediaItems(index, mediaItems)
    }

    suspend fun checkBboxForAudioGuides(currentBbox: BoundingBox): List<OoiDetailed>? {
        // First initialize or reload when we're far from the last
        // requested area:
        val lastBbox = this.lastBbox
        var update = false
        // Example: the last box covers 100 units of area. An overlap of 96 gives 0.96 and keeps
        // the cache; 95 gives 0.95 and reloads, and so do an identical box (overlap 100) and boxes
        // that do not meet (null overlap).
        if (lastBbox == null) {
            update = true
        } else {
            // Area of the intersection of the current & the last bbox.
            val intersectionArea = lastBbox.intersect(currentBbox)?.let {
                GeoMeasurement.area(it.toPolygon())
            }
            // Area of the last bbox.
            val lastArea = GeoMeasurement.area(lastBbox.toPolygon())

            // Keep the loaded audio guides only while the intersection
            // covers more than 95% (but not all) of the last bbox:
            if (intersectionArea == null || intersectionArea >= lastArea
                    || intersectionArea / lastArea <= 0.95) {
                update = true
            }
        }
        if (!update) {
            return this.audioGuides
        }
        // Stored before the load runs, so the next call compares against this box even while the
        // request is still in flight.
        this.lastBbox = currentBbox
        return api.map().loadAudioGuides(
                MapQuery.builder()
                        .boundingBox(currentBbox)
                        .build()
        ).coroutine.load()
    }

    /**
     * Returns null for null or empty input; otherwise returns a list that may be empty. A guide
     * without a point throws on the non-null assertion.
     */
    private fun filterAudioGuidesNear(location: Location,
            audioGuides: List<OoiDetailed>?): List<OoiDetailed>? {
        if (audioGuides == null || audioGuides.isEmpty()) {
            // Nothing to filter:
            return null
        }
        // Example: a user 300 away from a guide with radius 250 drops it; at 200 it is kept.
        val inRadius = audioGuides.filter { guide: OoiDetailed ->
            location.distanceTo(
                    GeocodeUtils.toLocation(guide.point!!)
            ) <= guide.getRadiusOrDefault()
        }
        // Sort the resulting list, to have the closest audio guides
        // in front; on equal distance the larger radius comes first:
        return inRadius.sortedWith { left: OoiDetailed, right: OoiDetailed ->
            if (location.distanceTo(GeocodeUtils.toLocation(left.point!!))
                    < location.distanceTo(GeocodeUtils.toLocation(right.point!!))) -1
            else if (location.distanceTo(GeocodeUtils.toLocation(left.point!!))
                    > location.distanceTo(GeocodeUtils.toLocation(right.point!!))) 1
            else if (left.getRadiusOrDefault() > right.getRadiusOrDefault()) -1
            else if (left.getRadiusOrDefault() < right.getRadiusOrDefault()) 1 else 0
        }
    }

    override fun onChanged(location: Location?) {
        if (location == null) {
            return
        }

        // First create the query BBox with the user's location:
        val bbox = createBoundingBox(location)

        // Launch a coroutine to load the audio guides, then
        // add the result to our queue by filtering the list
        // with results near the user's location and sorting them
        // by distance:
        api.launch {
            // A null load result is cached as null, so filtering returns null and nothing is
            // enqueued.
            audioGuides = checkBboxForAudioGuides(bbox)
            val nearAudioGuides = filterAudioGuidesNear(location, audioGuides)
            // An empty filtered list is still enqueued; only null is skipped.
            if (nearAudioGuides != null) {
                queue.enqueue(nearAudioGuides)
            }
        }
    }

    /**
     * Builds a box around the single user point, padded by 5000; the non-null assertion throws if
     * the builder returns null.
     */
    private fun createBoundingBox(location: Location): BoundingBox {
        return BoundingBox.builder()
                .points(listOf(GeocodeUtils.toApiLocation(location)))
                .padding(5000)
                .build()!!
    }

    val exoPlayer: ExoPlayer?
        get() = connection.player

    fun getCurrentMediaItem(): MediaItem? {
        return currentMediaItem
    }

    fun getCurrentDetailed(): OoiDetailed? {
        return currentDetailed
    }

    /**
     * Returns null for C.INDEX_UNSET, for an index the queue has no item at, and for an item whose
     * detailed entry has no title.
     */
    fun getItemWithTitle(index: Int): Pair<MediaItem, String>? {
        if (index == C.INDEX_UNSET) {
            return null
        }
        val mediaItem = queue.getItem(index)

        if (mediaItem != null) {
            val title = queue.getDetailed(mediaItem.mediaId)?.title
            if (title != null) {
                return Pair(mediaItem, title)
            }
        }
        return null
    }

    fun getItemDescription(index: Int): String {
        val mediaItem = queue.getItem(index)
        val title = queue.getTitle(mediaItem?.mediaId)
        // Example: queue title "Old Town" and media title "Chapter 1" give "Old Town - Chapter 1";
        // without a queue title only the media title is used, or "" when that is missing too.
        return if (title == null) {
            queue.getItem(index)?.mediaMetadata?.title?.toString() ?: ""
        } else title + " - " + mediaItem?.mediaMetadata?.title
    }

    /**
     * Passing null clears the item, its detailed entry and both stats ids, and listeners still
     * receive the change.
     */
    private fun setCurrentMediaItem(mediaItem: MediaItem?) {
        currentMediaItem = mediaItem
        currentDetailed = queue.getDetailed(currentMediaItem?.mediaId)
        stats.detailedId = currentDetailed?.id
        stats.mediaId = currentMediaItem?.mediaId
        notifyMediaItemChanged(currentMediaItem, currentDetailed)
    }

    fun start() {
        // An existing player means start already ran, so a second call neither attaches another
        // listener nor notifies again; refreshDradeZo relies on this.
        if (connection.player != null) {
            return
        }
        connection.attach(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only user-requested play or pause changes are reported; changes with any other
                // reason are not.
                if (reason != Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) return
                notifyPausedChanged(!playWhenReady)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val player = connection.player ?: return
                // The item is taken from the queue at the player's current index rather than from
                // the mediaItem argument, so queue and player order must match.
                val index = player.currentMediaItemIndex
                setCurrentMediaItem(queue.getItem(index))
                val detailed = queue.getDetailed(queue.getItem(index)?.mediaId)
                if (detailed != null) {
                    AnalyticsEvents.trackItemViewed(
                            detailed.type.mRawValue,
                            detailed.category.id,
                            detailed.id,
                            detailed.title.orEmpty())
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    setCurrentMediaItem(null)
                } else if (state == Player.STATE_READY && currentMediaItem == null) {
                    val player = connection.player ?: return
                    val index = player.currentMediaItemIndex
                    setCurrentMediaItem(queue.getItem(index))
                }
            }
        }, MediaNotificationAdapter())
        // Set only after attach, so listeners see isStarted as true once the player exists.
        isStarted = true
        notifyActiveChanged()
    }

    fun stop() {
        // Listeners are told about the stop first, then get a second notification with a null item
        // before the player and queue are torn down.
        isStarted = false
        notifyActiveChanged()
        setCurrentMediaItem(null)
        connection.stop()
        queue.clear()
        lastBbox = null
        audioGuides = null
        // Asks the API to cancel its pending work after the caches are cleared.
        cancelLoading()
    }

    fun pause() {
        connection.pause()
    }

    fun resume() {
        connection.resume()
    }

    fun cancelLoading() {
        api.cancel()
    }

    /**
     * Clears the queue and starts the player if it isn't running yet.
     */
    fun refreshDradeZo() {
        queue.clear()
        start()
    }

    fun playDradeZo(detailed: OoiDetailed?) {
        if (detailed == null || !isStarted) return
        // The item playing now is passed along with the requested one.
        queue.play(detailed, currentDetailed)
    }

    fun queueDradeZo(detailed: OoiDetailed?) {
        if (detailed == null || !isStarted) return
        queue.enqueue(listOf(detailed))
    }

    private inner class MediaNotificationAdapter : PlayerNotificationManager.MediaDescriptionAdapter {

        override fun getCurrentContentTitle(player: Player): String {
            // The notification title uses the same "guide - track" text as getItemDescription.
            return getItemDescription(player.currentMediaItemIndex)
        }

        override fun getCurrentContentText(player: Player): Nothing? {
            return null
        }

        override fun getCurrentLargeIcon(
                player: Player,
                callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            return null
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            // Fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // notification update; FLAG_IMMUTABLE is required by newer Android versions.
            return PendingIntent.getActivity(
                    context, 0, AppIntents.searchIntent(
                    context), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    /**
     * Instances come only from this companion, which passes the private constructor to
     * SingletonHolder with a Context.
     */
    companion object : SingletonHolder<DradeZoManager, Context>(::DradeZoManager)
}
