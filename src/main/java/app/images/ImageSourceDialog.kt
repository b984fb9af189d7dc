package app.images

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.dialogs.AppDialogFragment
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.thueringerwald.R

/** Where a picture comes from: the camera (on a device with one), the gallery, or the user's own images. */
class ImageSourceDialog : AppDialogFragment() {

    interface Listener {
        fun onGalleryRequested(fragment: ImageSourceDialog)
        fun onCameraRequested(fragment: ImageSourceDialog)
        fun onImagesChosen(fragment: ImageSourceDialog, ids: List<String>)
    }

    @BaseFragment.InjectListener
    private var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rows = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        fun row(text: String, onClick: () -> Unit) = rows.addView(TextView(requireContext()).apply {
            this.text = text
            setPadding(64, 32, 64, 32)
            setOnClickListener {
                dismiss()
                onClick()
            }
        })
        if (requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            row(getString(R.string.image_source__camera)) { listener?.onCameraRequested(this) }
        }
        row(getString(R.string.image_source__gallery)) { listener?.onGalleryRequested(this) }
        if (requireArguments().getBoolean(ARG_SHOW_OWN_IMAGES)) {
            RepositoryManager.instance(requireContext()).userProfile.load(UserProfileRepository.userProfileDefaultLocalId())?.async { user ->
                // The dialog may be closed before the images arrive
                if (!isAdded) return@async
                user?.images?.forEach { image ->
                    row(getString(R.string.image_source__own_image, image.title ?: image.id)) { listener?.onImagesChosen(this, listOf(image.id)) }
                }
            }
        }
        return AlertDialog.Builder(requireContext()).setTitle(R.string.image_source__title).setView(rows).create()
    }

    companion object {
        private const val ARG_SHOW_OWN_IMAGES = "show_own_images"

        @JvmStatic
        fun newInstance(showOwnImages: Boolean): ImageSourceDialog =
            ImageSourceDialog().apply { arguments = Bundle().apply { putBoolean(ARG_SHOW_OWN_IMAGES, showOwnImages) } }
    }
}
