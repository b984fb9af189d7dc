package com.zendelix.showcase.framework;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.showcase.map.MapFragment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Base of the app's fragments: shows dialogs and sheets as child fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Navigates between the app's sections and screens.
     */
    public interface NavigationHost {
        @Nullable
        ModuleFragment getCurrentModuleFragment();

        /** Selects the section with the given identifier; false when there is none. */
        boolean selectMenuItem(@NonNull String identifier);

        /** Selects the section with the given identifier and hands it the intent. */
        boolean forwardToMenuItem(@NonNull String identifier, @Nullable Intent intent);

        void showFragment(@NonNull Fragment fragment, @Nullable List<Pair<View, String>> sharedElementViews);

        void showFragmentForIntent(@NonNull Fragment fragment, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElementViews);
    }

    /**
     * The activity that hosts the content fragments and the map. Navigation by identifier and the
     * screens opened for the deep links run through its content and map methods.
     */
    public interface Host extends NavigationHost, ModuleFragment.InteractionSource,
            ContentFragment.ContentListener, MapFragment.MapUiListener {

        @Nullable
        @Override
        default ModuleFragment getCurrentModuleFragment() {
            ContentFragment fragment = getCurrentFragment();
            return fragment instanceof ModuleFragment ? (ModuleFragment) fragment : null;
        }

        @Override
        default boolean selectMenuItem(@NonNull String identifier) {
            return navigateTo(identifier);
        }

        @Override
        default boolean forwardToMenuItem(@NonNull String identifier, @Nullable Intent intent) {
            return navigateTo(identifier, intent);
        }

        @Override
        default void showFragment(@NonNull Fragment fragment, @Nullable List<Pair<View, String>> sharedElementViews) {
            openFragment((ContentFragment) fragment, sharedElementViews);
        }

        @Override
        default void showFragmentForIntent(@NonNull Fragment fragment, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElementViews) {
            openFragment((ContentFragment) fragment, intent, sharedElementViews);
        }

        /** The map's interaction, if the map is ready. */
        @Override
        default void forEachMapInteraction(@NonNull ModuleFragment.MapInteractionConsumer consumer) {
            requestMapInteraction(consumer::accept);
        }
    }

    /**
     * Marks a field whose value is kept when the fragment is created again after a configuration
     * change, e.g. a listener that cannot go into the saved state.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Retained {
    }

    /**
     * Marks a listener field that is set when the fragment is attached: to the nearest parent
     * fragment, or else the activity, that implements the field's type; null when none does.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface InjectListener {
    }

    /** Sets the fragment's fields marked {@link InjectListener}. */
    public static void injectListeners(@NonNull Fragment fragment) {
        for (Class<?> type = fragment.getClass(); type != null && type != Fragment.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(InjectListener.class)) {
                    continue;
                }
                Object listener = null;
                for (Fragment parent = fragment.getParentFragment(); parent != null && listener == null; parent = parent.getParentFragment()) {
                    listener = field.getType().isInstance(parent) ? parent : null;
                }
                if (listener == null && field.getType().isInstance(fragment.getActivity())) {
                    listener = fragment.getActivity();
                }
                field.setAccessible(true);
                try {
                    field.set(fragment, listener);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        injectListeners(this);
    }

    /** Hides the soft keyboard from the fragment's view. */
    public void hideKeyboard() {
        View view = getView();
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The view's lifecycle while the fragment has a view, otherwise the fragment's own. */
    @NonNull
    public LifecycleOwner lifecycleOwner() {
        return getView() != null ? getViewLifecycleOwner() : this;
    }

    /** Shows the dialog as a child of this fragment, unless the state is already saved. */
    public void showFragment(@NonNull DialogFragment dialog, @Nullable String tag) {
        if (!isAdded() || getChildFragmentManager().isStateSaved()) {
            return;
        }
        dialog.show(getChildFragmentManager(), tag != null ? tag : dialog.getClass().getName());
    }

    /** Presents a sheet or dialog over this fragment. */
    public void presentFragment(@NonNull DialogFragment fragment, @Nullable String tag) {
        showFragment(fragment, tag);
    }

    public boolean hasChildFragment(@NonNull String tag) {
        return isAdded() && getChildFragmentManager().findFragmentByTag(tag) != null;
    }

    /** Whether the fragment wants the whole screen over the map. */
    public boolean isFullscreenRequested() {
        return false;
    }

    /** True when the fragment consumed the back press; pops its own child back stack first. */
    public boolean onBackPressed() {
        if (isAdded() && getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
