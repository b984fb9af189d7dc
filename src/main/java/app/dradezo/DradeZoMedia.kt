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
import j6.k_2
import u4.v1_2
import u4.z1_2
import v5.d0_2
import v5.r0_2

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
    callback: ResultListener<List<v1_2>>
) {
    val repositoryManager = RepositoryManager.instance(context)
    // Ids are sent in list order, because the returned URLs are matched back to images by
    // position.
    val imageIds = map { it.id }

    repositoryManager.getAudioUrls(imageIds).async { result ->
        fun createMediaItem(index: Int, urlString: String?): v1_2 {
            val image = this[index]
            val uri = Uri.parse(urlString ?: image.audioInfo.audioFile)
            val mediaMetadata = z1_2.b_2()
                .k0(image.title)
                .G()

            // The image id doubles as the media id, and the long text is preferred over the short
            // one.
            return v1_2.c_2()
                .d(image.id)
                .h(uri)
                .e(mediaMetadata)
                .g(image.texts?.long ?: image.texts?.short)
                .a()
        }

        val mediaItems: List<v1_2> = if (result != null) {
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
internal fun List<v1_2>.createMediaSources(dataSourceFactory: k_2.a_2): List<d0_2> {
    val mediaSourceFactory = r0_2.b_2(dataSourceFactory)
    return map { mediaSourceFactory.b(it) }
}
