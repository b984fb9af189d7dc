package app.dialogs;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.LifecycleOwner;

/**
 * Base of the app's dialogs.
 */
public class AppDialogFragment extends AppCompatDialogFragment {

    /** The view's lifecycle while the dialog has a view, otherwise the dialog's own. */
    public LifecycleOwner observerLifecycleOwner() {
        return getView() != null ? getViewLifecycleOwner() : this;
    }
}
