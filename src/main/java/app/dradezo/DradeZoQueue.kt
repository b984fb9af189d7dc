package app.dradezo

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import app.utils.SingletonHolder

/**
 * The audio guide's playlist: the media items of the guides (content objects), in the order the
 * player plays them. A guide is queued once; its items are fetched in turn, so the guides keep the
 * order in which they were queued.
 */
class DradeZoQueue private constructor(private val context: Context) {

    interface Listener {
        fun onMediaItemsAdded(mediaItems: List<MediaItem>)
        fun onMediaItemsInserted(index: Int, mediaItems: List<MediaItem>)
    }

    private class Entry(val detailed: OoiDetailed, val playNext: Boolean, val current: OoiDetailed?)

    private val listeners = mutableListOf<Listener>()
    private val items = mutableListOf<MediaItem>()
    private val detailedByMediaId = mutableMapOf<String, OoiDetailed>()
    private val queuedIds = mutableSetOf<String>()
    private val pending = ArrayDeque<Entry>()
    private var fetching = false
    private var generation = 0

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /** Queues the guides not queued yet, behind the others. */
    fun enqueue(guides: List<OoiDetailed>) {
        guides.filter { queuedIds.add(it.id) }.forEach { pending.addLast(Entry(it, false, null)) }
        fetchNext()
    }

    /** Puts the guide's items right behind those of [current], the guide that plays now (at the end without one), to play them now. */
    fun play(detailed: OoiDetailed, current: OoiDetailed?) {
        queuedIds.add(detailed.id)
        pending.addLast(Entry(detailed, true, current))
        fetchNext()
    }

    fun clear() {
        generation++
        pending.clear()
        fetching = false
        items.clear()
        detailedByMediaId.clear()
        queuedIds.clear()
    }

    fun getItem(index: Int): MediaItem? = items.getOrNull(index)

    fun getDetailed(mediaId: String?): OoiDetailed? = detailedByMediaId[mediaId]

    fun getTitle(mediaId: String?): String? = getDetailed(mediaId)?.title

    private fun fetchNext() {
        if (fetching) return
        val entry = pending.removeFirstOrNull() ?: return
        val images = entry.detailed.dradeZoImages
        if (images.isNullOrEmpty()) {
            fetchNext()
            return
        }
        fetching = true
        val fetchGeneration = generation
        images.fetchMediaItems(context) { mediaItems ->
            if (fetchGeneration == generation) {
                fetching = false
                add(entry, mediaItems)
                fetchNext()
            }
        }
    }

    private fun add(entry: Entry, mediaItems: List<MediaItem>) {
        val current = entry.current
        val index = when {
            !entry.playNext -> items.size
            current == null -> items.size
            else -> (items.indexOfLast { detailedByMediaId[it.mediaId]?.id == current.id } + 1).takeIf { it > 0 } ?: items.size
        }
        mediaItems.forEach { detailedByMediaId[it.mediaId] = entry.detailed }
        items.addAll(index, mediaItems)
        if (entry.playNext) {
            listeners.forEach { it.onMediaItemsInserted(index, mediaItems) }
        } else {
            listeners.forEach { it.onMediaItemsAdded(mediaItems) }
        }
    }

    companion object : SingletonHolder<DradeZoQueue, Context>({ DradeZoQueue(it.applicationContext ?: it) })
}
