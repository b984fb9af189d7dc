/*
 * Runs a view-less dialog fragment that guides the user to one or more images and then closes
 * itself. On first creation it checks login and then offers an image source dialog, or opens the
 * gallery directly when neither own images nor a camera are available. Camera shots go to a Uri
 * kept in `imageUri` across recreation. Gallery picks are copied by a `CopyFileDialogFragment`.
 * Each resulting Uri is offered to the `Listener` first and otherwise handed to the ViewModel,
 * whose LiveData observers dismiss the fragment once images are selected or added. Cancelling, a
 * failed copy or dismissing a child dialog also ends in `dismiss`.
 */
package app.edit

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.crop.ImagePickerViewModel
import app.dialogs.AppDialogFragment
import dialogs.MessageDialogs
import app.fragments.CopyFileDialogFragment
import app.images.ImageFiles
import app.images.ImageSourceDialog
import app.permissions.PermissionUtils
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.Intents
import com.zendelix.showcase.framework.BaseFragment
import ui.UiUtils

/**
 * Simple dialog to select an image for editing.
 */
class ImagePickerFragment : AppDialogFragment(),
        MessageDialogs.OptionListener,
        AppDialogFragment.DismissListener,
        CopyFileDialogFragment.Listener,
        ImageSourceDialog.Listener {

    /**
     * Created in `onCreate`, which runs before `onActivityCreated` subscribes to it.
     */
    private lateinit var viewModel: ImagePickerViewModel

    interface Listener {
        /**
         * Called if [Image] objects have been picked.
         */
        fun onImagesPicked(fragment: ImagePickerFragment, images: List<Image>)

        /**
         * When a raw file [Uri] is picked by the user.
         *
         * @return true, if the listener takes ownership of the Uri - false to let the ViewModel handle it.
         */
        fun onUriPicked(fragment: ImagePickerFragment, uri: Uri, locationWhenTaken: Location?): Boolean
    }

    @BaseFragment.InjectListener
    private var listener: Listener? = null

    /**
     * Target of the camera capture. It is saved in `onSaveInstanceState` and restored in
     * `onCreate`, so the result can still be found if the fragment is recreated while the camera
     * app runs.
     */
    private var imageUri: Uri? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only on first creation; a recreated fragment skips the login check and does not open a
        // second source dialog, but it still re-subscribes to the ViewModel below.
        if (savedInstanceState == null) {
            UiUtils.checkLogin(this) {
                if (!it) {
                    dismiss()
                } else {
                    val bundle = arguments
                    // Without arguments, or without the key, own images are shown.
                    val showOwnImages = bundle?.getBoolean(ARG_SHOW_OWN_IMAGES, true) ?: true

                    val hasCamera = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ?: false
                    // For example, `showOwnImages` false on a device without any camera has
                    // nothing to choose between, so the gallery opens at once.
                    if (showOwnImages || hasCamera) {
                        // We have something to show
                        showDialog(ImageSourceDialog.newInstance(showOwnImages), "add_image_dialog")
                    } else {
                        // Go directly to the gallery
                        pickFromGallery()
                    }
                }
            }
        }

        // Images chosen from the own images
        viewModel
            .selectedImages()
            .observe(observerLifecycleOwner(), Observer {
                // Null emissions are ignored; a non-null list is passed to the listener before the
                // fragment closes.
                if (it != null) {
                    listener?.onImagesPicked(this@ImagePickerFragment, it)
                    dismiss()
                }
            })

        // Image created from a picked file
        viewModel
            .addedImage()
            .observe(observerLifecycleOwner(), Observer {
                // The added image is not forwarded here; its emission only closes the fragment.
                if (it != null) {
                    dismiss()
                }
            })
    }

    /**
     * With no content view, this fragment only hosts child dialogs and receives their and the
     * activities' results.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // No own view
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the ViewModel and its LiveData survive configuration changes
        // of this fragment.
        viewModel = ViewModelProvider(this).get(ImagePickerViewModel::class.java)

        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getString("image_uri")?.let { Uri.parse(it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // The camera launches only when `onPermissionResult` returns true and the camera
        // permission is now held.
        if (PermissionUtils.onPermissionResult(requireContext(),
                requestCode,
                permissions,
                grantResults,
                R.string.app_no_camera_permission_description)) {
            if (PermissionUtils.hasCameraPermission(this)) {
                launchCamera()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val imageUri = imageUri
        if (imageUri != null) {
            outState.putString("image_uri", imageUri.toString())
        }
    }

    override fun onDialogDismissed(fragment: AppDialogFragment?) {
        // Dismissing a child dialog with either tag closes this fragment as well.
        if ("add_image_dialog" == fragment?.tag || "image_picker_dialog" == fragment?.tag) {
            dismiss()
        }
    }

    override fun onOptionSelected(fragment: MessageDialogs, which: Int) {
        if ("add_image_dialog" == fragment.tag) {
            // Option 0 leads to the camera and option 1 to the gallery; any other index is
            // ignored.
            if (which == 0) {
                checkCameraPermission()
            } else if (which == 1) {
                pickFromGallery()
            }
        }
    }

    override fun onFileCopied(fragment: CopyFileDialogFragment, resultUri: Uri?) {
        if (resultUri == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
            dismiss()
        } else {
            // `!= true` covers both a missing listener and a false answer. In both cases the
            // ViewModel adds the image and the `addedImage` observer dismisses.
            if (listener?.onUriPicked(this, resultUri, null) != true) {
                viewModel.addImage(resultUri)
            } else {
                // Let the listener take ownership
                dismiss()
            }
        }
    }

    override fun onGalleryRequested(fragment: ImageSourceDialog) {
        pickFromGallery()
    }

    override fun onCameraRequested(fragment: ImageSourceDialog) {
        checkCameraPermission()
    }

    override fun onImagesChosen(fragment: ImageSourceDialog, ids: List<String>) {
        viewModel.selectImages(ids)
    }

    private fun checkCameraPermission() {
        // Without the permission it is asked for. onRequestPermissionsResult calls launchCamera
        // once it is granted.
        if (PermissionUtils.hasCameraPermission(this)) {
            launchCamera()
        } else {
            PermissionUtils.requestCameraPermission(this)
        }
    }

    private fun launchCamera() {
        val uri = ImageFiles.createImageUri(this)
        imageUri = uri
        ImageFiles.takePicture(this, uri, REQUEST_CAMERA)
    }

    /**
     * For example, a path of "/a/b/IMG.jpg" gives "IMG.jpg"; a Uri without a path gives null.
     */
    private val Uri.fileName: String?
        get() = this.path?.substringAfterLast("/")

    private fun pickFromGallery() {
        val pickIntent = Intents.createPickIntent(
                "",
                "image/*"
        )
        startActivityForResult(pickIntent, REQUEST_GALLERY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // Check for multiple images
            val clipData = data?.clipData
            // Only a clip with more than one item takes the multi-copy path; a single pick is read
            // from `data.data`.
            if (clipData != null && clipData.itemCount > 1) {
                val map = buildMap<Uri, Uri> {
                    repeat(clipData.itemCount) {
                        val uri = clipData.getItemAt(it).uri
                        // Maps each source to its copy target; a source for which no target can be
                        // created is left out.
                        ImageFiles.createTargetUri(this@ImagePickerFragment, uri.fileName)?.let {
                            this[uri] = it
                        }
                    }
                }
                showDialog(
                        CopyFileDialogFragment.newInstanceForUris(map),
                        "copy_file_dialog"
                )
            } else {
                data?.data?.let { source ->
                    ImageFiles.createTargetUri(this, source.fileName)?.let { target ->
                        showDialog(
                                CopyFileDialogFragment.newInstance(source, target),
                                "copy_file_dialog"
                        )
                    }
                }
            }
        } else if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            imageUri?.let {
                // Only camera results carry a location, taken from `lastLocation`; copied gallery
                // files are offered with null.
                if (listener?.onUriPicked(
                            this,
                            it,
                            PermissionUtils.lastLocation(requireContext())
                    ) != true) {
                    viewModel.addImage(it)
                } else {
                    // Let the listener take ownership
                    dismiss()
                }
            } ?: dismiss()
        } else {
            // Cancelled
            dismiss()
        }
    }

    companion object {

        /**
         * These codes tell the gallery and camera results apart in `onActivityResult`.
         */
        private const val REQUEST_GALLERY = 2
        private const val REQUEST_CAMERA = 1

        private const val ARG_SHOW_OWN_IMAGES = "show_own_images"

        /**
         * Opens a simple picker dialog for photos from camera or gallery.
         */
        @JvmStatic
        fun newInstance(showOwnImages: Boolean = true): ImagePickerFragment {
            val fragment = ImagePickerFragment()

            val arguments = Bundle()
            arguments.putBoolean(ARG_SHOW_OWN_IMAGES, showOwnImages)

            fragment.arguments = arguments

            return fragment
        }
    }

}
