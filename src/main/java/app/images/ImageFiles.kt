package app.images

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File

/** The app's own picture files: new ones for the camera, and copies of picked ones. */
object ImageFiles {

    private fun directory(fragment: Fragment): File = File(fragment.requireContext().filesDir, "images").apply { mkdirs() }

    /** A new file for the camera, shared through the app's FileProvider. */
    fun createImageUri(fragment: Fragment): Uri =
        FileProvider.getUriForFile(fragment.requireContext(), "com.example.trails.files", File(directory(fragment), "IMG_${System.currentTimeMillis()}.jpg"))

    /** Asks the camera app for a picture into the file. */
    fun takePicture(fragment: Fragment, uri: Uri, requestCode: Int) {
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            requestCode
        )
    }

    /** Where a copy of a picked file goes; null without a name. */
    fun createTargetUri(fragment: Fragment, fileName: String?): Uri? =
        fileName?.takeIf { it.isNotBlank() }?.let { Uri.fromFile(File(directory(fragment), "${System.currentTimeMillis()}_$it")) }
}
