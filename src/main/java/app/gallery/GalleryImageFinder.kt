package app.gallery

import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

/** The device's gallery: the photos taken in a time span. */
object GalleryImageFinder {

    /** The photos taken between the two times (ms), oldest first. */
    @JvmStatic
    fun findImages(context: Context, from: Long, to: Long): List<Uri> =
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.DATE_TAKEN} BETWEEN ? AND ?",
            arrayOf(from.toString(), to.toString()),
            "${MediaStore.Images.Media.DATE_TAKEN} ASC"
        )?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getLong(0) else null }
                .map { ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it) }.toList()
        } ?: emptyList()
}
