/*
 * Shows a full-screen dialog with the app's name on its app-bar colour, and closes it after
 * SHOW_MILLIS (1.5 seconds) or on a tap. The timer is posted in onStart() and removed in onStop(),
 * so it starts over whenever the dialog is started again. However the dialog closes, onDismiss()
 * sends the event.
 */
package splash

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import app.dialogs.AppDialogFragment
import com.zendelix.thueringerwald.R
import dialogs.EventListener

/**
 * The app's name over its colour for a moment at launch. When it closes, its EventListener event
 * tells the main screen to go on with the startup dialogs.
 */
class SplashDialog : AppDialogFragment() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Dismissing after the state was saved would throw, so in that case the timer does nothing and
     * the dialog stays until it is tapped or started again.
     */
    private val close = Runnable { if (isAdded && !isStateSaved) dismiss() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AppCompatDialog(requireContext(), android.R.style.Theme_Material_Light_NoActionBar_Fullscreen).apply {
            setContentView(TextView(context).apply {
                text = getString(R.string.app_name)
                textSize = 28f
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, R.color.oa_white))
                setBackgroundColor(ContextCompat.getColor(context, R.color.customer_colors__app_bar))
                setOnClickListener { dismiss() }
            })
        }

    override fun onStart() {
        super.onStart()
        handler.postDelayed(close, SHOW_MILLIS)
    }

    override fun onStop() {
        handler.removeCallbacks(close)
        super.onStop()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The event carries this class, so a receiver can tell it came from the splash closing.
        EventListener.send(requireContext(), SplashDialog::class.java)
    }

    companion object {
        private const val SHOW_MILLIS = 1500L

        @JvmStatic
        fun newInstance(): SplashDialog = SplashDialog()
    }
}
