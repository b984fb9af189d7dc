package app.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** The runtime permissions that picking pictures asks for. */
object PermissionUtils {

    private const val REQUEST_CAMERA = 14
    private const val REQUEST_STORAGE = 13

    fun hasStoragePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /** The answer comes to the fragment's onRequestPermissionsResult with request code 13. */
    fun requestStoragePermission(fragment: Fragment) {
        @Suppress("DEPRECATION")
        fragment.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_STORAGE)
    }

    fun hasCameraPermission(fragment: Fragment): Boolean =
        ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun requestCameraPermission(fragment: Fragment) {
        @Suppress("DEPRECATION")
        fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }

    /** True for the answer to [requestCameraPermission]; a refusal shows the text why it is needed. */
    fun onPermissionResult(context: Context, requestCode: Int, permissions: Array<String>, grantResults: IntArray, rationaleRes: Int): Boolean {
        if (requestCode != REQUEST_CAMERA) return false
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            Toast.makeText(context, rationaleRes, Toast.LENGTH_LONG).show()
        }
        return true
    }

    /** The latest position the device knows; null without one or without the location permission. */
    fun lastLocation(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}
