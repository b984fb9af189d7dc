package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.thueringerwald.R;

import utils.DimensionUtils;

/**
 * A screen with a toolbar and its own content. The title comes from the "module_title" or
 * "module_title_id" argument unless the screen names one.
 */
public class ModuleFragment extends ContentFragment {

    public static final String ARG_SECTION_ROOT = "section_root";

    /**
     * Hands out the map's interactions.
     */
    public interface InteractionSource {
        void forEachMapInteraction(@NonNull MapInteractionConsumer consumer);
    }

    public interface MapInteractionConsumer {
        void accept(MapBoxFragment.MapInteraction interaction);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_module, container, false);
        Toolbar toolbar = view.findViewById(R.id.module_toolbar);
        toolbar.setTitle(getModuleTitle());
        // A section's own screen opens the drawer; the screens on top of it go back.
        if (isSectionRoot() && getActivity() instanceof NavigationListener) {
            toolbar.setNavigationIcon(R.drawable.ic_navigation_menu);
            toolbar.setNavigationOnClickListener(v -> ((NavigationListener) requireActivity()).onDrawerOpen());
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_navigation_back);
            toolbar.setNavigationOnClickListener(v -> onNavigationBack());
        }
        ViewGroup content = view.findViewById(R.id.module_content);
        View contentView = onCreateContentView(inflater, content);
        if (contentView != null) {
            content.addView(contentView);
        }
        return view;
    }

    /** Whether this is the screen a section starts with (see NavigatorFragmentAdapter). */
    protected boolean isSectionRoot() {
        return getArguments() != null && getArguments().getBoolean(ARG_SECTION_ROOT);
    }

    /** The screen's content below the toolbar; none by default. */
    @Nullable
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        return null;
    }

    /** A padded text block, for screens whose content is text. */
    protected TextView textView(@NonNull ViewGroup container, @Nullable CharSequence text) {
        TextView view = new TextView(container.getContext());
        int padding = DimensionUtils.dpToPx(container.getContext(), 16f);
        view.setPadding(padding, padding, padding, padding);
        view.setTextColor(ContextCompat.getColor(container.getContext(), R.color.framework__text));
        view.setText(text);
        return view;
    }

    @Nullable
    protected CharSequence getModuleTitle() {
        return getTitleArgument();
    }

    /**
     * Offers the screen an intent's extras (with its action under "intent_action"); true when the
     * screen handled them itself.
     */
    public boolean handleIntentExtras(@NonNull Bundle extras) {
        return false;
    }
}
