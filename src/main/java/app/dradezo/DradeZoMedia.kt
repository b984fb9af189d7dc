package app.dradezo

import android.content.Context
import android.net.Uri
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource

/**
 * Returns the [Image]s from this [OoiDetailed] that are valid for audioguides,
 * or `null` if it has no images.
 */
internal val OoiDetailed.dradeZoImages: List<Image>?
    get() = images
        ?.takeUnless { it.isNullOrEmpty() }
        ?.filter { it.audioInfo != null && it.hasRelation(ImageSnippet.Relation.IS_FOR_DRADEZO) }

/**
 * Returns `true` if the [OoiDetailed] has images with audio for the dradezo.
 */
internal val OoiDetailed.hasDradeZoImages: Boolean
    get() = images
        ?.takeUnless { it.isNullOrEmpty() }
        ?.any { it.audioInfo != null && it.hasRelation(ImageSnippet.Relation.IS_FOR_DRADEZO) }
        ?: false

/**
 * Returns `true` if the [OoiSnippet] type is a standard POI type and has
 * a type set.
 */
internal val OoiSnippet.isStandardPoiType: Boolean
    get() = when (type ?: return false) {
        // Only these five types count; a missing type already returned `false`.
        OoiType.GASTRONOMY, OoiType.POI, OoiType.LODGING, OoiType.FACILITY, OoiType.HUT -> true
        else -> false
    }

/**
 * Passes a media item for each [Image] in a list to [callback]. The URLs are
 * requested from the server. If no URLs are returned, the audio file of each
 * image's audio info is used.
 */
internal fun List<Image>.fetchMediaItems(
    context: Context,
    callback: ResultListener<List<MediaItem>>
) {
    val repositoryManager = RepositoryManager.instance(context)
    // Ids are sent in list order, because the returned URLs are matched back to images by
    // position.
    val imageIds = map { it.id }

    repositoryManager.getAudioUrls(imageIds).async { result ->
        fun createMediaItem(index: Int, urlString: String?): MediaItem {
            val image = this[index]
            val uri = Uri.parse(urlString ?: image.audioInfo?.audioFile)
            val mediaMetadata = MediaMetadata.Builder()
                .setTitle(image.title)
                .build()

            // The image id doubles as the media id, and the long text is preferred over the short
            // one.
            return MediaItem.Builder()
                .setMediaId(image.id)
                .setUri(uri)
                .setMediaMetadata(mediaMetadata)
                .setTag(image.texts?.long ?: image.texts?.short)
                .build()
        }

        val mediaItems: List<MediaItem> = if (result != null) {
            // The URL at each index belongs to the image at the same index, and a null entry falls
            // back to that image's audio file.
            mapIndexed { index: Int, _: Image ->
                createMediaItem(index, result[index])
            }
        } else {
            // With no result, every item uses its image's own audio file.
            mapIndexed { index: Int, _: Image ->
                createMediaItem(index, null)
            }
        }

        // Called once with one item per image, in list order.
        callback.onResult(mediaItems)
    }
}

/**
 * Creates a progressive media source for each media item in a list.
 */
internal fun List<MediaItem>.createMediaSources(dataSourceFactory: DataSource.Factory): List<MediaSource> {
    val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
    return map { mediaSourceFactory.createMediaSource(it) }
}
