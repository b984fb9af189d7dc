package com.zendelix.showcase.framework;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.thueringerwald.R;

/**
 * A section screen whose content shows once it is ready: until {@link #finishLoading()} the
 * content view is hidden and the screen's loading view (R.id.loading_state, if it has one) busy.
 */
public class ShowcaseFragment extends ModuleFragment {

    @Nullable
    private LoadingStateView loadingState;

    protected void initContentView(@NonNull View view) {
        setContentView(view);
        view.setVisibility(View.INVISIBLE);
        loadingState = view.getRootView().findViewById(R.id.loading_state);
        if (loadingState != null) {
            loadingState.setState(LoadingStateView.State.BUSY);
        }
    }

    protected void finishLoading() {
        View content = getContentView();
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
        if (loadingState != null) {
            loadingState.setState(LoadingStateView.State.IDLE);
        }
    }

    /** The owner for observers of the current view. */
    @NonNull
    protected LifecycleOwner observerLifecycleOwner() {
        return getViewLifecycleOwner();
    }
}
