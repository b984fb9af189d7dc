package app.extensions;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendelix.showcase.framework.ContentFragment;

/**
 * Checks before fragment transactions.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    /** A transaction may be committed: the activity is alive and has not saved its state. */
    public static boolean isStateSafe(FragmentActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && !activity.getSupportFragmentManager().isStateSaved();
    }

    /** The fragment is attached to a live activity and may show dialogs. */
    public static boolean isActive(Fragment fragment) {
        return fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving()
                && isStateSafe(fragment.getActivity());
    }

    /** Content fragments may show a map snippet in their child fragments. */
    public static boolean supportsMapSnippet(Fragment fragment) {
        return fragment instanceof ContentFragment;
    }
}
