package app.gallery

import app.obbetro.ObbeTroDialogFragment
import com.zendelix.thueringerwald.R

/** Explains why the photos of a track need the storage permission; its button asks for it. */
class ImagePermissionDialog : ObbeTroDialogFragment() {

    override val titleRes: Int = R.string.photos_permission_title
    override val textRes: Int = R.string.photos_permission_text
    override val freeButtonRes: Int = R.string.photos_permission_allow

    companion object {
        @JvmStatic
        fun newInstance(): ImagePermissionDialog = ImagePermissionDialog()
    }
}
