/*
 * Stacks a spinner, a message and a reload button in one centred column and shows a subset of them
 * for each State, hiding the whole view in IDLE. It starts in IDLE, so it stays hidden until a
 * caller sets another state; the reload button acts only through setOnReloadClickListener.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zendelix.thueringerwald.R;

/**
 * Shows that content is loading (a spinner), failed (a message and a reload button), or is there
 * (nothing, or just a message).
 */
public class LoadingStateView extends LinearLayout {

    public enum State {
        BUSY,
        BUSY_MESSAGE,
        IDLE,
        IDLE_MESSAGE,
        ERRONEOUS,
        ERRONEOUS_MESSAGE
    }

    private final ProgressBar mProgress;
    private final TextView mMessage;
    private final Button mReload;
    private State mState;

    public LoadingStateView(@Nullable Context context) {
        this(context, null);
    }

    public LoadingStateView(@Nullable Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mMessage = new TextView(context);
        mMessage.setGravity(Gravity.CENTER);
        mReload = new Button(context);
        mReload.setText(R.string.framework__reload);
        addView(mProgress);
        addView(mMessage);
        addView(mReload);
        setState(State.IDLE);
    }

    /** The _MESSAGE states show the message as well. */
    public void setState(State state) {
        mState = state;
        mProgress.setVisibility(state == State.BUSY || state == State.BUSY_MESSAGE ? VISIBLE : GONE);
        // The message test goes by the constant's name, so a new state shows the message only if
        // its name ends in _MESSAGE.
        mMessage.setVisibility(state.name().endsWith("_MESSAGE") ? VISIBLE : GONE);
        mReload.setVisibility(state == State.ERRONEOUS || state == State.ERRONEOUS_MESSAGE ? VISIBLE : GONE);
        // Example: IDLE_MESSAGE shows the message alone in a visible view, while plain IDLE hides
        // the view and any message text with it.
        setVisibility(state == State.IDLE ? GONE : VISIBLE);
    }

    public State getState() {
        return mState;
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setOnReloadClickListener(@Nullable View.OnClickListener listener) {
        mReload.setOnClickListener(listener);
    }
}
