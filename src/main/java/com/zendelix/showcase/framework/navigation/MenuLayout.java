/*
 * Renders a MenuBuilder's visible items as TextView rows and keeps them in step with the menu
 * lazily. syncRows runs on every measure and invalidate and compares an id:title signature of the
 * visible items with the one last drawn. It rebuilds all rows only when the two differ or a
 * rebuild is forced. The selection lives in mSelectedItemId, not in the menu. A tap asks the
 * listener first and moves the selection only when the listener returns true.
 */
package com.zendelix.showcase.framework.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.ContextCompat;

import com.google.android.material.navigation.NavigationView;
import com.zendelix.thueringerwald.R;

import java.util.ArrayList;
import java.util.List;

import utils.DimensionUtils;

/**
 * Shows the visible items of its menu (given with app:menu, or inflated into it) as a vertical
 * list of rows; the selected item's row is highlighted. Rows follow the menu when the view is
 * measured or invalidated.
 */
public class MenuLayout extends LinearLayout {

    @SuppressLint("RestrictedApi")
    private final MenuBuilder mMenu;
    /**
     * Holds the signature of the rows now shown, one "id:title" string per visible item in menu
     * order; e.g. item 1 "Map" and hidden item 2 "List" give ["1:Map"].
     */
    private final List<String> mShownRows = new ArrayList<>();
    @Nullable
    private NavigationView.OnNavigationItemSelectedListener mListener;
    private int mSelectedItemId = NO_ID;
    /**
     * Set while rows are being rebuilt, so a call that reaches syncRows from inside the rebuild
     * returns instead of nesting.
     */
    private boolean mSyncing;

    @SuppressLint("RestrictedApi")
    public MenuLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMenu = new MenuBuilder(context);
        // A menu given in the layout (e.g. the bottom bar's, mirrored in the drawer).
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MenuLayout);
        int menuRes = attributes.getResourceId(R.styleable.MenuLayout_menu, 0);
        attributes.recycle();
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, mMenu);
        }
    }

    public Menu getMenu() {
        return mMenu;
    }

    public void setOnNavigationItemSelectedListener(@Nullable NavigationView.OnNavigationItemSelectedListener listener) {
        mListener = listener;
    }

    public void setSelectedItemId(int itemId) {
        mSelectedItemId = itemId;
        // Forced because a selection change alone leaves the signature equal and would otherwise
        // not move the highlight.
        syncRows(true);
    }

    public int getSelectedItemId() {
        return mSelectedItemId;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        syncRows(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Synced before measuring so that rebuilt rows are measured in this same pass.
        syncRows(false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void syncRows(boolean force) {
        // mMenu is final but stays null until the constructor assigns it, so any call arriving
        // earlier must stop here.
        if (mSyncing || mMenu == null) {
            return;
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if (item.isVisible()) {
                rows.add(item.getItemId() + ":" + item.getTitle());
            }
        }
        // Only visibility, id and title enter the signature, so a changed icon alone does not
        // redraw the rows unless the sync is forced.
        if (!force && rows.equals(mShownRows)) {
            return;
        }
        mSyncing = true;
        mShownRows.clear();
        mShownRows.addAll(rows);
        removeAllViews();
        int padding = DimensionUtils.dpToPx(getContext(), 16f);
        for (int i = 0; i < mMenu.size(); i++) {
            MenuItem item = mMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(DimensionUtils.dpToPx(getContext(), 48f));
            row.setPadding(padding, 0, padding, 0);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            row.setTextColor(ContextCompat.getColor(getContext(), R.color.framework__text));
            row.setSelected(item.getItemId() == mSelectedItemId);
            if (row.isSelected()) {
                row.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.framework__selected_row));
            }
            row.setOnClickListener(v -> {
                // With no listener, or one that returns false, the tap leaves the highlight where
                // it was.
                if (mListener != null && mListener.onNavigationItemSelected(item)) {
                    setSelectedItemId(item.getItemId());
                }
            });
            addView(row);
        }
        mSyncing = false;
    }
}
