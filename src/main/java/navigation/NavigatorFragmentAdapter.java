package navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ContentFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.thueringerwald.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.fragments.ContainerFragment;
import app.content.TourPlannerFragment;
import app.fragments.DeepLinkHandler;
import search.QueryArguments;

/**
 * Shows the app's sections in the main container. Each menu item's id names a section by its
 * identifier (e.g. {@code @+id/route_planner}); the section's screen is the fragment class that
 * {@link #SECTIONS} gives for it; an item whose target is an Intent (a link) gets a
 * {@link ContainerFragment} that starts it. Each section keeps its own stack of screens while another
 * section is shown.
 */
public class NavigatorFragmentAdapter {

    /** Section identifier to the class of its screen. */
    static final Map<String, String> SECTIONS = new HashMap<>();

    static {
        SECTIONS.put("discover_page", "app.content.DiscoverFragment");
        SECTIONS.put("search", "app.content.SearchModuleFragment");
        SECTIONS.put("route_planner", "app.content.TourPlannerFragment");
        SECTIONS.put("track_recorder", "app.content.TrackRecorderModuleFragment");
        SECTIONS.put("community", "app.content.CommunityFragment");
        SECTIONS.put("project_baskets", "app.content.OoiListFragment");
        SECTIONS.put("avalanche_reports", "app.content.OoiListFragment");
        SECTIONS.put("settings", "com.zendelix.showcase.settings.SettingsFragment");
        SECTIONS.put("my_map", "app.content.MapTabsFragment");
        SECTIONS.put("emergency_call", "app.fragments.EmergencyCallFragment");
    }

    /** The kind of content that a list section's screen lists. */
    static final Map<String, SearchType> LIST_TYPES = new HashMap<>();

    static {
        LIST_TYPES.put("project_baskets", SearchType.BASKET);
        LIST_TYPES.put("avalanche_reports", SearchType.AVALANCHE_REPORT);
    }

    public interface MenuChangeListener {
        void onMenuChanged(@NonNull Menu menu);
    }

    private static final String STATE_CURRENT = "current";
    private static final String STATE_STACKS = "stacks";
    private static final String RECORD_CLASS = "class";
    private static final String RECORD_ARGS = "args";
    private static final String RECORD_STATE = "state";

    private final FragmentActivity mActivity;
    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final List<Menu> mMenus = new ArrayList<>();
    private final Map<MenuItem, CharSequence> mTitles = new HashMap<>();
    private final Map<String, ObjectNode> mSearchFilters = new HashMap<>();
    private Bundle mStacks = new Bundle();
    @Nullable
    private String mCurrent;
    @Nullable
    private BaseFragment.Host mListener;
    @Nullable
    private MenuChangeListener mMenuChangeListener;

    public NavigatorFragmentAdapter(@NonNull FragmentActivity activity, @NonNull FragmentManager fragmentManager, @IdRes int containerId) {
        mActivity = activity;
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
        // The bottom bar and the map's padding follow the screen on top.
        mFragmentManager.addOnBackStackChangedListener(this::updateLayout);
    }

    private void updateLayout() {
        if (mListener != null) {
            mListener.updateMapLayout();
        }
    }

    public void setListener(@Nullable BaseFragment.Host listener) {
        mListener = listener;
    }

    public void setMenuChangeListener(@Nullable MenuChangeListener listener) {
        mMenuChangeListener = listener;
    }

    public void inflateMenu(@MenuRes int menuRes, @NonNull Menu menu) {
        new MenuInflater(mActivity).inflate(menuRes, menu);
        MenuItem website = menu.findItem(R.id.website);
        if (website != null) {
            website.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + mActivity.getString(R.string.app__associated_site))));
        }
        mMenus.add(menu);
    }

    /** The first item with this id, in the order the menus were inflated. */
    @Nullable
    public MenuItem findMenuItem(int itemId) {
        for (Menu menu : mMenus) {
            MenuItem item = menu.findItem(itemId);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    @Nullable
    private MenuItem findMenuItem(@NonNull String identifier) {
        int itemId = mActivity.getResources().getIdentifier(identifier, "id", mActivity.getPackageName());
        return itemId != 0 ? findMenuItem(itemId) : null;
    }

    private String identifierOf(@NonNull MenuItem item) {
        return mActivity.getResources().getResourceEntryName(item.getItemId());
    }

    /** Shows the item's section; a section that is already shown stays as it is. */
    public void selectItem(@NonNull MenuItem item) {
        showSection(identifierOf(item), null);
    }

    /**
     * Shows the section with the given identifier. With an intent, the section starts anew with
     * the intent's extras and action under "intent_data" in its arguments. Null when no menu item
     * or no screen has this identifier.
     */
    @Nullable
    public MenuItem navigateTo(@NonNull String identifier, @Nullable Intent intent) {
        MenuItem item = findMenuItem(identifier);
        return item != null && showSection(identifier, intent) ? item : null;
    }

    /** Navigates to the section that the URL's host or one of its path segments names. */
    public boolean handleDeepLink(@NonNull String url, @Nullable Intent intent) {
        Uri uri = Uri.parse(url);
        List<String> names = new ArrayList<>();
        if (uri.getHost() != null) {
            names.add(uri.getHost());
        }
        names.addAll(uri.getPathSegments());
        for (String name : names) {
            if (navigateTo(name, intent) != null) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public ContentFragment getCurrentFragment() {
        Fragment fragment = mFragmentManager.findFragmentById(mContainerId);
        return fragment instanceof ContentFragment ? (ContentFragment) fragment : null;
    }

    /** How many screens lie on top of the current section's own screen. */
    public int getBackStackSize() {
        return mFragmentManager.getBackStackEntryCount();
    }

    /** Shows a second line under the title of every item with this identifier; null removes it. */
    public void setItemSubtitle(@NonNull String identifier, @Nullable String subtitle) {
        MenuItem found = findMenuItem(identifier);
        if (found == null) {
            return;
        }
        for (Menu menu : mMenus) {
            MenuItem item = menu.findItem(found.getItemId());
            if (item == null) {
                continue;
            }
            if (!mTitles.containsKey(item)) {
                mTitles.put(item, item.getTitle());
            }
            CharSequence title = mTitles.get(item);
            item.setTitle(subtitle == null ? title : title + "\n" + subtitle);
            if (mMenuChangeListener != null) {
                mMenuChangeListener.onMenuChanged(menu);
            }
        }
    }

    /**
     * Sets the search filter that the section's screen gets as "search_filter" argument when it
     * is created; a disabled filter is removed.
     */
    public void setSearchFilter(@NonNull String identifier, @NonNull ObjectNode filter, boolean enabled) {
        if (enabled) {
            mSearchFilters.put(identifier, filter);
        } else {
            mSearchFilters.remove(identifier);
        }
    }

    @NonNull
    public Parcelable saveState() {
        Bundle state = new Bundle();
        state.putString(STATE_CURRENT, mCurrent);
        state.putBundle(STATE_STACKS, mStacks);
        return state;
    }

    /** The fragment manager restores the shown section's screens; this restores the others. */
    public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader classLoader) {
        if (!(state instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(classLoader);
        mCurrent = bundle.getString(STATE_CURRENT);
        Bundle stacks = bundle.getBundle(STATE_STACKS);
        mStacks = stacks != null ? stacks : new Bundle();
        mStacks.setClassLoader(classLoader);
    }

    private boolean showSection(@NonNull String identifier, @Nullable Intent intent) {
        if (identifier.equals(mCurrent) && intent == null && getCurrentFragment() != null) {
            return true;
        }
        MenuItem item = findMenuItem(identifier);
        Fragment root = item != null && item.getIntent() != null ? new ContainerFragment() : instantiate(SECTIONS.get(identifier));
        if (root == null || mFragmentManager.isStateSaved()) {
            return false;
        }

        if (mCurrent != null) {
            mStacks.putParcelableArrayList(mCurrent, takeStack());
        } else {
            mFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ArrayList<Bundle> stack = mStacks.getParcelableArrayList(identifier);
        mStacks.remove(identifier);
        List<Fragment> screens = new ArrayList<>();
        if (stack != null && intent == null) {
            for (Bundle record : stack) {
                Fragment fragment = instantiate(record.getString(RECORD_CLASS));
                if (fragment != null) {
                    fragment.setArguments(record.getBundle(RECORD_ARGS));
                    fragment.setInitialSavedState(record.getParcelable(RECORD_STATE));
                    screens.add(fragment);
                }
            }
        }
        if (screens.isEmpty()) {
            Bundle args = root.getArguments() != null ? root.getArguments() : new Bundle();
            args.putBoolean(ModuleFragment.ARG_SECTION_ROOT, true);
            args.putString("module_title", String.valueOf(mTitles.containsKey(item) ? mTitles.get(item) : item.getTitle()));
            if (intent != null) {
                args.putBundle("intent_data", DeepLinkHandler.withIntentAction(intent));
            }
            if (item.getIntent() != null) {
                args.putParcelable("intent", item.getIntent());
            }
            SearchType listType = LIST_TYPES.get(identifier);
            if (listType != null) {
                args.putBundle("query", QueryArguments.builder().filterQuery(FilterQueryX.builder().type(listType).build()).build().toBundle());
            }
            ObjectNode filter = mSearchFilters.get(identifier);
            if (filter != null) {
                args.putString("search_filter", filter.toString());
            }
            root.setArguments(args);
            screens.add(root);
        }

        mCurrent = identifier;
        mFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(mContainerId, screens.get(0), identifier)
                .commitNow();
        for (Fragment screen : screens.subList(1, screens.size())) {
            mFragmentManager.beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(mContainerId, screen)
                    .addToBackStack(screen.getClass().getName())
                    .commit();
        }
        mFragmentManager.executePendingTransactions();
        updateLayout();
        return true;
    }

    /** Records the shown section's screens, bottom first, and removes the ones on top of it. */
    private ArrayList<Bundle> takeStack() {
        ArrayList<Bundle> stack = new ArrayList<>();
        while (true) {
            Fragment top = mFragmentManager.findFragmentById(mContainerId);
            if (top != null) {
                Bundle record = new Bundle();
                record.putString(RECORD_CLASS, top.getClass().getName());
                record.putBundle(RECORD_ARGS, top.getArguments());
                record.putParcelable(RECORD_STATE, mFragmentManager.saveFragmentInstanceState(top));
                stack.add(0, record);
            }
            if (mFragmentManager.getBackStackEntryCount() == 0) {
                return stack;
            }
            mFragmentManager.popBackStackImmediate();
        }
    }

    @Nullable
    private Fragment instantiate(@Nullable String className) {
        if (className == null) {
            return null;
        }
        // The route planner starts with a new plan
        if (className.equals(TourPlannerFragment.class.getName())) {
            return TourPlannerFragment.createNew();
        }
        try {
            return mFragmentManager.getFragmentFactory().instantiate(mActivity.getClassLoader(), className);
        } catch (Fragment.InstantiationException e) {
            // The section's screen is not part of this build.
            return null;
        }
    }
}
