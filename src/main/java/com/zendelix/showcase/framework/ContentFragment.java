package com.zendelix.showcase.framework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.zendelix.showcase.map.MapPadding;
import com.zendelix.thueringerwald.R;

import java.util.List;

import app.dialogs.AppDialogFragment;

/**
 * A screen in the app's main container, over the map.
 */
public abstract class ContentFragment extends BaseFragment {

    /**
     * What content fragments ask of the activity that hosts them.
     */
    public interface ContentListener {
        boolean navigateTo(@NonNull String identifier);

        boolean navigateTo(@NonNull String identifier, @Nullable Intent intent);

        void openFragment(@Nullable ContentFragment fragment, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElementViews);

        void openFragment(@Nullable ContentFragment fragment, @Nullable List<Pair<View, String>> sharedElementViews);

        void popBackStack(@Nullable String name);

        void popFragment();

        void finishActivity();

        ActionMode startContentActionMode(@NonNull ActionMode.Callback callback);

        void showDialog(@NonNull AppDialogFragment dialogFragment, @NonNull String tag);

        boolean onDeepLink(@NonNull String url);

        boolean hasFragmentWithTag(@NonNull String tag);

        @Nullable
        ContentFragment getCurrentFragment();
    }

    /**
     * The activity's navigation chrome: drawer and back navigation.
     */
    public interface NavigationListener {
        void onDrawerOpen();

        void onResumeFragment();

        void onNavigationBack();
    }

    /** The hosting activity's content methods, if it has them. */
    @Nullable
    public ContentListener getContentListener() {
        return getActivity() instanceof ContentListener ? (ContentListener) getActivity() : null;
    }

    /** Called when this fragment is on top again after the fragments above it were popped. */
    public void onFragmentShown() {
    }

    /** Whether the bottom bar may show with this fragment on top. */
    public boolean isFullscreenAllowed() {
        return true;
    }

    /** The map's padding while this fragment is on top. */
    public MapPadding getMapPadding() {
        return MapPadding.forActivity(requireActivity());
    }

    /** Called when the host's fragment resumes its content. */
    public void onResumeFragment() {
    }

    /** The title from the "module_title_id" or "module_title" argument; null without either. */
    @Nullable
    protected CharSequence getTitleArgument() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        int titleId = args.getInt("module_title_id");
        return titleId != 0 ? getString(titleId) : args.getString("module_title");
    }

    /** The screen's own toolbar: its title argument, and back. */
    protected void setupToolbar(@Nullable Toolbar toolbar) {
        if (toolbar != null) {
            toolbar.setTitle(getTitleArgument());
            toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
            toolbar.setNavigationOnClickListener(v -> onNavigationBack());
        }
    }

    /** Makes the screen's view its content over the map: opaque, and taking the touches that would reach the map. */
    protected void initContent(@NonNull View view) {
        view.setBackgroundResource(R.color.framework__surface);
        view.setClickable(true);
    }

    /** Called when the user navigates back from the toolbar; a screen put on top within another one closes there. */
    public void onNavigationBack() {
        if (getParentFragment() != null && getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
            return;
        }
        ContentListener listener = getContentListener();
        if (listener != null) {
            listener.popFragment();
        }
    }
}
