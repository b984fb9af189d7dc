/*
 * Shows a two-button alert whose positive button asks the hosting activity to open the offline
 * content module on its map content type, while cancel only closes it. The dialog carries no
 * arguments, so newInstance just constructs it.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.content.OfflineModuleFragment
import app.dialogs.AppDialogFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.offline.OfflineContent
import com.zendelix.thueringerwald.R

/**
 * Tells the user the device is offline and offers the offline maps.
 */
class OfflineDialogFragment : AppDialogFragment() {

    /**
     * The positive action reaches the activity only when it implements
     * BaseFragment.NavigationHost; otherwise the click just closes the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.offline_dialog__title)
            .setMessage(R.string.offline_dialog__text)
            .setPositiveButton(R.string.offline_dialog__open) { _, _ ->
                (activity as? BaseFragment.NavigationHost)?.showFragment(
                    OfflineModuleFragment.newInstance(requireContext(), OfflineContent.ContentType.MAP), null
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

    companion object {
        @JvmStatic
        fun newInstance(): OfflineDialogFragment = OfflineDialogFragment()
    }
}
