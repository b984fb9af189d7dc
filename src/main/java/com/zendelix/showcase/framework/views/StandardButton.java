/*
 * Passes each of the three standard view constructors straight to AppCompatButton, adding no
 * behaviour of its own, so layouts can inflate it with or without a style attribute.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's plain button.
 */
public class StandardButton extends AppCompatButton {

    public StandardButton(Context context) {
        super(context);
    }

    public StandardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
