package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.showcase.framework.BaseFragment;

/**
 * Base of the app's dialogs. Their fields marked {@link BaseFragment.InjectListener} are set when
 * they are attached.
 */
public class AppDialogFragment extends AppCompatDialogFragment {

    /** Told, as the parent fragment or the activity, when the user closes a dialog without an answer. */
    public interface DismissListener {
        void onDialogDismissed(@Nullable AppDialogFragment fragment);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        BaseFragment.injectListeners(this);
    }

    /** Back or a tap outside: the parent fragment, or else the activity, hears of it. */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Object listener = getParentFragment() != null ? getParentFragment() : getActivity();
        if (listener instanceof DismissListener) {
            ((DismissListener) listener).onDialogDismissed(this);
        }
    }

    /** The view's lifecycle while the dialog has a view, otherwise the dialog's own. */
    public LifecycleOwner observerLifecycleOwner() {
        return getView() != null ? getViewLifecycleOwner() : this;
    }

    /** Shows the dialog as a child of this one, unless the state is already saved. */
    public void showDialog(@NonNull DialogFragment dialog, @NonNull String tag) {
        if (isAdded() && !getChildFragmentManager().isStateSaved()) {
            dialog.show(getChildFragmentManager(), tag);
        }
    }
}
