/*
 * Runs the app's main screen: a map fragment sits behind a content fragment container, with a
 * bottom navigation bar and a side drawer whose header repeats the bottom bar items and an
 * activities menu. A NavigatorFragmentAdapter decides which content fragment is current and maps
 * menu items to fragments. The activity keeps the bottom bar, the drawer's mirror menu, the action
 * mode and the map's fullscreen state in step with that adapter, and it detaches selection
 * listeners while it sets a selection itself. Map callbacks arrive through the MapListener methods
 * and are passed on to the listeners in mapListeners. Session start, app-open tracking and the
 * splash dialog run only on a fresh creation. Local broadcasts from the splash and registration
 * dialogs then decide which single startup dialog, if any, appears.
 */
package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.navigation.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.ContentReachRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ContentFragment;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapPadding;
import com.zendelix.showcase.map.TrackingMode;
import com.zendelix.showcase.settings.AppVersionState;
import com.zendelix.showcase.settings.AppVersionTracker;
import com.zendelix.showcase.settings.FirstInstallState;
import com.zendelix.showcase.settings.KnowledgePageStore;
import com.zendelix.showcase.settings.TourPathEditor;
import com.zendelix.showcase.settings.UpdatedState;

import utils.ColorUtils;
import utils.DeviceUtils;
import app.support.ResourceUtils;

import app.dialogs.AppDialogFragment;
import dialogs.EventListener;
import dialogs.MessageDialogs;

import app.extensions.FragmentUtils;
import app.extensions.UserExtensionsKt;

import navigation.MapLayoutOptions;
import navigation.Navigator;
import navigation.NavigatorFragmentAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.fragments.AnalyticsEvents;
import app.fragments.BillingViewModel;
import app.fragments.CrashlyticsAccess;
import app.fragments.DeepLinkHandler;

import viewmodels.MainViewModel;
import viewmodels.UserViewModel;

import app.billing.BillingService;
import billing.ProAccess;
import billing.ProductType;

import purchase.PurchaseSuccessDialog;

import community.Initializer;
import community.LoginDialog;
import community.RegistrationDialog;
import community.RegistrationPrompt;

import wizard.FeatureArgs;

import utils.DimensionUtils;

import startup.AppBootstrap;

import recording.TrackRecorderSupport;

import tracking.TrackingController;
import tracking.TrackingSettings;

import splash.SplashDialog;

import prompts.ContentPromptFragment;

import app.geo.TourPlannerViewModel;

public class MainActivity extends AppCompatActivity implements ContentFragment.ContentListener,
        ContentFragment.NavigationListener, NavigationView.OnNavigationItemSelectedListener, BaseFragment.Host,
        MapFragment.MapListener, MapFragment.MapUiListener, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle key for the adapter's parcelable state, written in onSaveInstanceState and passed
     * back to restoreState in onCreate.
     */
    private static final String STATE_FRAGMENT_ADAPTER = "state_fragment_adapter";

    /**
     * Bundle key for bottomBarTranslationY, so a bar that was slid out of view stays hidden after
     * the activity is recreated.
     */
    private static final String STATE_TRANSLATION_BOTTOM_BAR = "state_translation_bottom_bar";

    /**
     * Bundle key for the id of the checked bottom bar item; -1 is stored when no item is checked,
     * and onCreate then skips restoring the selection.
     */
    private static final String STATE_SELECTED_BOTTOM_BAR_ITEM = "state_selected_bottom_bar_item";

    /**
     * Drawer menu view; this activity is its item listener, so drawer taps go through
     * onNavigationItemSelected like bottom bar taps.
     */
    public NavigationView navigationView;

    public DrawerLayout drawerLayout;

    public BottomNavigationView bottomNavigationView;

    /**
     * Menu in the drawer header that holds the same item ids as the bottom bar;
     * selectBottomBarItem checks the same id in both views.
     */
    public MenuLayout bottomBarMirrorMenu;

    /**
     * Drawer header menu inflated from the activities menu resource; it shares the same item
     * listener and is redrawn by invalidateMenu.
     */
    public MenuLayout activitiesMenu;

    /**
     * Shown only while no user is signed in; onUserChanged toggles it against proMembershipLayout.
     */
    public StandardButton loginButton;

    /**
     * Drawer header block offering the pro membership; onUserChanged makes it visible only for a
     * signed-in user without pro status while ProAccess reports it available.
     */
    public LinearLayout proMembershipLayout;

    /**
     * Drawer header image that, when the DMS flag is on, shows the logo of the active logon
     * organization or stays hidden.
     */
    public ImageView visualImage;

    /**
     * Map fragment found in the layout; setMapFullscreen, isMapFullscreen and updateAccessibility
     * check it for null before use.
     */
    public MapFragment mapFragment;

    /**
     * Action mode started through startContentActionMode; clearActionMode finishes it before any
     * navigation or back stack change and resets it to null.
     */
    @Nullable
    public ActionMode actionMode;

    public MainViewModel mainViewModel;

    /**
     * Owns the current content fragment and the menus; most navigation in this activity goes
     * through it rather than through the FragmentManager directly.
     */
    public NavigatorFragmentAdapter fragmentAdapter;

    /**
     * Stays null unless both the community and in-app purchase flags are on, which is why onResume
     * checks it before refreshing.
     */
    public BillingService purchaseViewModel;

    /**
     * Created in onCreate and reused in onNewIntent to read intent actions.
     */
    public DeepLinkHandler intentHandler;

    /**
     * Receivers for map callbacks; addMapListener keeps entries unique, and each forwarding method
     * walks them in registration order.
     */
    public final List<MapFragment.MapListener> mapListeners = new ArrayList<>();

    /**
     * Current vertical offset of the bottom bar: 0 while visible, the navigation bar height while
     * hidden; it is saved across recreation.
     */
    public int bottomBarTranslationY;

    /**
     * Kept in a field so onStop unregisters the same listener instance that onStart registered.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = this::onTrackRecorderPreferenceChanged;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that every view inflated afterwards,
        // including the content view, uses the application theme read from the package info.
        applyAppTheme();
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Both bar styles are applied before the content view is set, using the application
        // context.
        DeviceUtils.applyStatusBarStyle(window, getApplicationContext());
        DeviceUtils.applyNavigationBarStyle(window, getApplicationContext());

        setContentView(com.zendelix.thueringerwald.R.layout.activity_main);

        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // Without saved state the bar starts fully shown at offset 0.
        bottomBarTranslationY = savedInstanceState != null ? savedInstanceState.getInt(STATE_TRANSLATION_BOTTOM_BAR) : 0;
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(com.zendelix.thueringerwald.R.id.map_fragment);
        navigationView = findViewById(com.zendelix.thueringerwald.R.id.nav_view);
        drawerLayout = findViewById(com.zendelix.thueringerwald.R.id.drawer_layout);

        // Header index 0 is the drawer header; its placeholder is sized to the status bar height
        // so the header content starts below the status bar.
        LinearLayout drawerHeaderLayout = (LinearLayout) navigationView.getHeaderView(0);
        drawerHeaderLayout.findViewById(com.zendelix.thueringerwald.R.id.status_bar_placeholder).getLayoutParams().height =
                DeviceUtils.getStatusBarHeight(this);

        // The mirror menu and the activities menu both report to this activity, so a drawer tap is
        // handled the same way as a bottom bar tap.
        bottomBarMirrorMenu = drawerHeaderLayout.findViewById(com.zendelix.thueringerwald.R.id.header_layout_bottom_navigation_mirror_menu);
        bottomBarMirrorMenu.setOnNavigationItemSelectedListener(this);
        activitiesMenu = drawerHeaderLayout.findViewById(com.zendelix.thueringerwald.R.id.header_layout_activities_menu);
        activitiesMenu.setOnNavigationItemSelectedListener(this);

        loginButton = drawerHeaderLayout.findViewById(com.zendelix.thueringerwald.R.id.btn_login);
        loginButton.setOnClickListener(this::onLoginClicked);

        visualImage = drawerHeaderLayout.findViewById(com.zendelix.thueringerwald.R.id.image_view_visual);

        EditText searchInputField = drawerHeaderLayout.findViewById(com.zendelix.thueringerwald.R.id.edit_text_start_search);
        searchInputField.setOnClickListener(this::onSearchClicked);
        // Focus on the search field is turned into a click through onSearchFocusChanged, so
        // focusing the field by keyboard also opens the search screen.
        searchInputField.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(searchInputField, v, hasFocus));

        proMembershipLayout = drawerHeaderLayout.findViewById(com.zendelix.thueringerwald.R.id.btn_layout_start_pro_membership);
        Button proMembershipButton = drawerHeaderLayout.findViewById(com.zendelix.thueringerwald.R.id.btn_start_pro_membership);
        proMembershipButton.setOnClickListener(this::onProMembershipClicked);

        navigationView.setNavigationItemSelectedListener(this);
        bottomNavigationView = findViewById(com.zendelix.thueringerwald.R.id.bottom_navigation_view);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        // May replace the default item tint lists when the generated bottom bar colors have too
        // little contrast against black.
        applyBottomBarColors();
        // Restores the saved offset directly, without the animation setBottomBarVisibility uses.
        bottomNavigationView.setTranslationY(bottomBarTranslationY);

        // The adapter swaps content fragments inside the main container and builds the items of
        // all three menus from their menu resources.
        fragmentAdapter = new NavigatorFragmentAdapter(this, getSupportFragmentManager(), com.zendelix.thueringerwald.R.id.main_fragment_container);
        fragmentAdapter.setListener(this);
        fragmentAdapter.inflateMenu(R.menu.appbuilder__menu__bottom_bar, bottomNavigationView.getMenu());
        fragmentAdapter.inflateMenu(R.menu.appbuilder__menu__main, navigationView.getMenu());
        fragmentAdapter.inflateMenu(R.menu.appbuilder__menu__activities, activitiesMenu.getMenu());
        // Any later menu change from the adapter is routed to invalidateMenu, which redraws only
        // the view that owns the changed menu.
        fragmentAdapter.setMenuChangeListener(this::invalidateMenu);

        if (savedInstanceState != null) {
            // On recreation the adapter restores its own fragments, and only the checked state of
            // the bottom bar is reapplied; selectBottomBarItem detaches the listeners, so no
            // second navigation happens.
            fragmentAdapter.restoreState(savedInstanceState.getParcelable(STATE_FRAGMENT_ADAPTER), getClassLoader());
            int itemId = savedInstanceState.getInt(STATE_SELECTED_BOTTOM_BAR_ITEM, -1);
            if (itemId != -1) {
                selectBottomBarItem(bottomNavigationView.getMenu().findItem(itemId));
            }
        } else {
            // Select initial fragment
            fragmentAdapter.selectItem(bottomNavigationView.getMenu().getItem(0));
            // The adapter call above already shows the first fragment; this only marks the first
            // item as checked in the bottom bar and the mirror menu.
            selectBottomBarItem(bottomNavigationView.getMenu().getItem(0));
        }

        // Observe only if community module is used
        if (getResources().getBoolean(R.bool.community__enabled)) {
            // User changes drive the drawer header (login button, pro membership block, logo) and
            // the registration and login prompts in onUserChanged.
            new ViewModelProvider(this)
                    .get(UserViewModel.class)
                    .getUserLiveData()
                    .observe(this, this::onUserChanged);

            // Observe only if in-app-purchase is used
            if (getResources().getBoolean(R.bool.in_app_purchases__enabled)) {
                // Purchase state shows or hides a blocking progress dialog, and the second stream
                // opens the success dialog for pro product types.
                purchaseViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
                purchaseViewModel.getPurchases().observe(this, this::onPurchaseStateChanged);
                purchaseViewModel.getConnectionState().observe(this, this::onProductPurchased);
            }
        }

        intentHandler = new DeepLinkHandler(this, this);

        // Evaluated left to right and stops at the first true: a launch from recent history counts
        // as handled without reading the intent, then an intent action is tried, then a click
        // action.
        boolean handlingIntent = DeepLinkHandler.hasFlag(getIntent(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                || intentHandler.handleIntentAction(this, getIntent())
                || intentHandler.handleClickActionIntent(this, getIntent());

        // The handled flag selects which of the two analytics events is sent.
        if (handlingIntent) {
            AnalyticsEvents.trackMainCreated(this);
        } else {
            AnalyticsEvents.trackMainResumed(this);
        }

        // Only on a fresh start, so a configuration change does not restart the session, track
        // another app open or show the splash dialog again.
        if (savedInstanceState == null) {
            OAApplication.initSession(this);

            ProAccess.refresh(this);

            trackAppOpen();

            // The splash is skipped when an intent is being handled, when the flag is off, or when
            // a dialog with this tag already exists, which prevents a second copy.
            if (!handlingIntent && getResources().getBoolean(R.bool.splash__enabled) && getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") == null) {
                SplashDialog.newInstance().show(getSupportFragmentManager(), "tag_splash_screen_dialog");
            }
        }

        // Sets the track recorder item's subtitle once at start; later changes arrive through
        // preferenceListener.
        updateTrackRecorderItem();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the intent action is checked here; the history flag and click actions are
        // considered only in onCreate.
        if (intentHandler.handleIntentAction(this, intent)) {
            AnalyticsEvents.trackMainCreated(this);
        } else {
            AnalyticsEvents.trackMainResumed(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The content reach data is flushed only when the activity is really pausing, not when it
        // is being recreated for a configuration change.
        if (!isChangingConfigurations()) {
            RepositoryManager.instance(this).getContentReach().flush();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes purchases each time the activity becomes visible, but only when the purchase
        // observers were set up in onCreate.
        if (purchaseViewModel != null) {
            purchaseViewModel.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The translation and adapter state are written before super.onSaveInstanceState, and
        // onCreate reads them back under the same keys.
        outState.putInt(STATE_TRANSLATION_BOTTOM_BAR, bottomBarTranslationY);
        outState.putParcelable(STATE_FRAGMENT_ADAPTER, fragmentAdapter.saveState());

        int selectedItem = -1;
        Menu bottomBarMenu = bottomNavigationView.getMenu();
        // Every item is checked, so the last checked id wins; if nothing is checked, -1 is saved
        // and onCreate restores no selection.
        for (int i = 0; i < bottomBarMenu.size(); i++) {
            MenuItem item = bottomBarMenu.getItem(i);
            if (item != null && item.isChecked()) {
                selectedItem = item.getItemId();
            }
        }
        outState.putInt(STATE_SELECTED_BOTTOM_BAR_ITEM, selectedItem);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so splash and registration events are
        // handled only while the activity is visible.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(splashEventListener, EventListener.forClass(SplashDialog.class));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(registrationEventListener, EventListener.forClass(RegistrationDialog.class));

        // The preference listener follows the same start and stop pairing as the broadcast
        // receivers.
        TrackingSettings.registerListener(getApplicationContext(), preferenceListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(splashEventListener);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(registrationEventListener);

        TrackingSettings.unregisterListener(getApplicationContext(), preferenceListener);
    }

    @Override
    public boolean navigateTo(@NonNull String identifier) {
        return navigateTo(identifier, null);
    }

    @Override
    public boolean navigateTo(@NonNull String identifier, @Nullable Intent intent) {
        // The adapter resolves the identifier to a menu item and shows its fragment; null means
        // the identifier is unknown and false is returned. When the item is also on the bottom bar
        // and not yet checked, it is checked with the listener detached, so setSelectedItemId does
        // not call onNavigationItemSelected and navigate a second time.
        MenuItem navigationItem = fragmentAdapter.navigateTo(identifier, intent);
        if (navigationItem != null) {
            clearActionMode();
            MenuItem menuItem = bottomNavigationView.getMenu().findItem(navigationItem.getItemId());
            if (menuItem != null && !menuItem.isChecked()) {
                bottomNavigationView.setOnNavigationItemSelectedListener(null);
                bottomNavigationView.setSelectedItemId(menuItem.getItemId());
                bottomNavigationView.setOnNavigationItemSelectedListener(this);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void openFragment(@Nullable ContentFragment fragment, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElementViews) {
        // Both overloads end in the four-argument version with a null tag, which then falls back
        // to the class name.
        openFragment(fragment, null, intent, sharedElementViews);
    }

    @Override
    public void openFragment(@Nullable ContentFragment fragment, @Nullable List<Pair<View, String>> sharedElementViews) {
        openFragment(fragment, null, sharedElementViews);
    }

    public void openFragment(@Nullable ContentFragment fragment, @Nullable String tag, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElementViews) {
        // A null fragment, or a call after the state has been saved, returns without doing
        // anything, since committing then would not be state safe.
        if (fragment == null || !FragmentUtils.isStateSafe(this)) {
            return;
        }

        clearActionMode();
        // Any open action mode and map fullscreen are ended before the new fragment appears.
        setMapFullscreen(false);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true);

        if (sharedElementViews != null && !sharedElementViews.isEmpty()) {
            // Transition names are deduplicated because the transaction rejects a second shared
            // element with a name already added; for two pairs both named "hero", only the first
            // view is used.
            Set<String> alreadyShared = new HashSet<>();
            for (Pair<View, String> sharedElementView : sharedElementViews) {
                // Null pairs and pairs with a null view or null name are skipped rather than
                // passed to the transaction.
                if (sharedElementView != null &&
                        sharedElementView.first != null &&
                        sharedElementView.second != null &&
                        !alreadyShared.contains(sharedElementView.second)) {
                    transaction.addSharedElement(sharedElementView.first, sharedElementView.second);
                    alreadyShared.add(sharedElementView.second);
                }
            }
        }

        if (intent != null) {
            // Handle intent data by appending to fragments args
            Bundle args = fragment.getArguments();
            // A bundle created here is kept only when the intent yields data, so a fragment
            // without arguments is left without arguments otherwise.
            if (args == null) {
                args = new Bundle();
            }
            Bundle intentData = DeepLinkHandler.withIntentAction(intent);
            if (intentData != null) {
                // The intent data goes under "intent_data" next to any arguments the fragment
                // already had.
                args.putBundle("intent_data", intentData);
                fragment.setArguments(args);
            }
        }

        // The default tag is the fragment's class name; it names the back stack entry, so
        // popBackStack with that name later returns to this entry.
        if (tag == null) {
            tag = fragment.getClass().getName();
        }

        // Replacing inside the main container and adding to the back stack lets popBackStack and
        // the back button bring back the previous fragment.
        transaction
                .replace(com.zendelix.thueringerwald.R.id.main_fragment_container, fragment)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public void popBackStack(@Nullable String name) {
        // Pops are skipped once the state is saved, and also when the back stack is empty, so
        // there is nothing to pop.
        if (!FragmentUtils.isStateSafe(this)) {
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
            return;
        }

        clearActionMode();
        setMapFullscreen(false);

        if (name != null) {
            // With flags 0, the entries above the named entry are popped and the named entry
            // itself stays; without a name only the top entry is popped.
            getSupportFragmentManager().popBackStack(name, 0);
        } else {
            getSupportFragmentManager().popBackStack();
        }

        // The fragment the adapter reports after the pop is told that it is being shown again.
        ContentFragment shown = getCurrentFragment();
        if (shown != null) {
            shown.onFragmentShown();
        }
    }

    @Override
    public void popFragment() {
        popBackStack(null);
    }

    @Override
    public void finishActivity() {
        clearActionMode();

        // Clear any remaining fragments
        if (FragmentUtils.isStateSafe(this) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // POP_BACK_STACK_INCLUSIVE with a null name removes every entry before the activity
            // finishes; this is skipped when the state is already saved.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        finish();
    }

    @Override
    public ActionMode startContentActionMode(@NonNull ActionMode.Callback callback) {
        // The returned mode is also kept so clearActionMode can finish it on the next navigation.
        actionMode = startSupportActionMode(callback);
        return actionMode;
    }

    @Override
    public void setMapFullscreen(boolean fullscreen) {
        // toggleFullscreen flips the state, so it is called only when the current state differs;
        // calling setMapFullscreen(false) twice leaves the map non-fullscreen.
        if (mapFragment != null && mapFragment.isFullscreen() != fullscreen) {
            mapFragment.toggleFullscreen();
        }
    }

    @Override
    public void requestMapInteraction(@NonNull ResultListener<MapBoxFragment.MapInteraction> resultListener) {
        // Passed straight to the map fragment.
        mapFragment.requestMapInteraction(resultListener);
    }

    @Override
    public void refreshMap() {
        mapFragment.refreshMap();
    }

    @Override
    public void showDialog(@NonNull AppDialogFragment dialogFragment, @NonNull String tag) {
        // Dialogs are shown through the current content fragment; with no current fragment nothing
        // is shown.
        BaseFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.showFragment(dialogFragment, tag);
        }
    }

    @Override
    public void updateAccessibility(final boolean enabled) {
        // YES keeps a view available to accessibility services; NO_HIDE_DESCENDANTS hides the view
        // and all of its children.
        final int accessibilityMode = enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        // The map view, the elevation profile and a map snippet inside the current fragment all
        // get the same mode; each is skipped if it is absent.
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setImportantForAccessibility(accessibilityMode);
        }

        View elevationView = findViewById(com.zendelix.thueringerwald.R.id.elevation_profile_view);
        if (elevationView != null) {
            elevationView.setImportantForAccessibility(accessibilityMode);
        }

        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && FragmentUtils.supportsMapSnippet(currentFragment)) {
            // The snippet is looked up by tag among the current fragment's child fragments, and
            // only when FragmentUtils reports that this fragment supports a map snippet.
            Fragment mapSnippetFragment = currentFragment.getChildFragmentManager().findFragmentByTag("map_snippet_fragment");
            if (mapSnippetFragment != null && mapSnippetFragment.getView() != null) {
                mapSnippetFragment.getView().setImportantForAccessibility(accessibilityMode);
            }
        }
    }

    @Override
    public MapLayoutOptions updateMapLayout() {
        // Recomputes bottom bar visibility, map padding and status bar color from the current
        // fragment, and also records a fragment view event.
        ContentFragment currentFragment = fragmentAdapter.getCurrentFragment();

        AnalyticsEvents.trackFragmentView(null, currentFragment);

        // A 56dp toolbar height is converted to pixels for the layout options passed to the map.
        int mapTabbarHeight = DimensionUtils.dpToPx(this, 56.0F);
        // The bar is shown only when the map is not fullscreen and a current fragment exists that
        // reports isFullscreenAllowed; with no fragment it is hidden.
        boolean bottomBarVisible = !mapFragment.isFullscreen() && currentFragment != null && currentFragment.isFullscreenAllowed();

        setBottomBarVisibility(bottomBarVisible);

        MapLayoutOptions layoutOptions = MapLayoutOptions.builder()
                .setBottomBarVisible(bottomBarVisible)
                .setToolbarHeight(mapTabbarHeight)
                .build();

        // The fragment provides the map padding; without a fragment the activity's default padding
        // is used.
        MapPadding mapPadding = currentFragment != null ? currentFragment.getMapPadding() : MapPadding.forActivity(this);
        mapFragment.applyPadding(mapPadding, layoutOptions);

        Window window = getWindow();
        if (window != null) {
            // Nearly transparent status bar while the map is fullscreen and the loaded fragment is not
            int alpha = mapFragment.isFullscreen() && !isFragmentFullscreen() ? 25 : mapPadding.hasBottomInset ? 225 : 255;
            // The app bar color is made opaque first, so only the alpha computed above affects the
            // status bar.
            window.setStatusBarColor(ColorUtils.withAlpha(alpha, ColorUtils.toOpaque(ContextCompat.getColor(this, R.color.customer_colors__app_bar))));
        }

        return layoutOptions;
    }

    public boolean handleDeepLink(@NonNull final String url, @Nullable final Intent intent) {
        // Deep links are resolved entirely by the adapter; the result says whether it handled the
        // URL.
        return fragmentAdapter.handleDeepLink(url, intent);
    }

    @Override
    public boolean onDeepLink(@NonNull final String url) {
        return handleDeepLink(url, null);
    }

    public void clearActionMode() {
        // Finishing the mode and then clearing the field makes repeated calls harmless.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first and is only closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, true);
        } else {
            // Let the current fragment handle the back press first
            BaseFragment currentFragment = fragmentAdapter.getCurrentFragment();
            if (currentFragment == null) {
                super.onBackPressed();
            } else {
                // A fragment returning true has consumed the press; otherwise the bottom bar
                // fallback and the tour check below run.
                if (!currentFragment.onBackPressed()) {
                    MenuItem initialSelection = bottomNavigationView.getMenu().getItem(0);
                    // Return to the first bottom bar item when its back stack is empty
                    if (fragmentAdapter.getBackStackSize() == 0 && initialSelection != null && bottomNavigationView.getSelectedItemId() != initialSelection.getItemId()) {
                        // Changing the selected id here calls onNavigationItemSelected, which
                        // switches to the first item's fragment.
                        bottomNavigationView.setSelectedItemId(initialSelection.getItemId());
                    } else {
                        // While the tour planner can edit a tour, back goes to the route_planner
                        // item with show_exit_dialog set; the press ends there only if that
                        // navigation succeeds, otherwise the default handling runs.
                        if (new ViewModelProvider(this).get(TourPlannerViewModel.class).canEditTour()) {
                            Intent intent = new Intent();
                            intent.putExtra("show_exit_dialog", true);
                            if (navigateTo("route_planner", intent)) {
                                return;
                            }
                        }
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    public boolean isMapFullscreen() {
        // False when there is no map fragment.
        return mapFragment != null && mapFragment.isFullscreen();
    }

    /**
     * Updates the track recorder menu item when the tracking settings change.
     */
    private void onTrackRecorderPreferenceChanged(SharedPreferences prefs, String key) {
        // The changed key is ignored; any tracking preference change refreshes the item, but only
        // when the track recorder is available.
        if (TrackRecorderSupport.isAvailable(getApplicationContext())) {
            updateTrackRecorderItem();
        }
    }

    private void onLoginClicked(View view) {
        // The drawer is closed before navigating, so the new section is not hidden behind it.
        drawerLayout.closeDrawer(GravityCompat.START, true);

        ContentFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            // The community section is opened from the current fragment; with no current fragment
            // nothing happens.
            Navigator.openSection(currentFragment, "community");
        }
    }

    private void onSearchClicked(View view) {
        drawerLayout.closeDrawer(GravityCompat.START, true);
        // Search opens in a separate activity built by AppIntents, not as a fragment.
        startActivity(AppIntents.searchIntent(this));
    }

    /**
     * Static so the lambda in onCreate can pass the field itself; losing focus does nothing.
     */
    public static void onSearchFocusChanged(EditText editText, View view, boolean hasFocus) {
        if (hasFocus) {
            // Treat gaining focus like a click so the search opens
            editText.performClick();
        }
    }

    private void onProMembershipClicked(View view) {
        // The analytics event is sent before the drawer closes and the menu opens from the current
        // fragment.
        AnalyticsEvents.trackMenuOpened();

        drawerLayout.closeDrawer(GravityCompat.START, true);

        ContentFragment currentFragment = getCurrentFragment();
        Navigator.openMenu(currentFragment);
    }

    /**
     * Only ids present in the bottom bar are applied, and the same id is then checked in the
     * mirror menu; a drawer-only item leaves both views unchanged.
     */
    public final void selectBottomBarItem(@Nullable MenuItem menuItem) {
        // Set bottom bar and mirror menu item if they are available
        if (menuItem != null && bottomNavigationView != null && bottomNavigationView.getMenu().findItem(menuItem.getItemId()) != null) {
            // The listener is detached while checking, so setSelectedItemId does not trigger
            // navigation, then it is attached again; the mirror menu uses the same pattern.
            bottomNavigationView.setOnNavigationItemSelectedListener(null);
            bottomNavigationView.setSelectedItemId(menuItem.getItemId());
            bottomNavigationView.setOnNavigationItemSelectedListener(this);

            if (bottomBarMirrorMenu != null) {
                bottomBarMirrorMenu.setOnNavigationItemSelectedListener(null);
                bottomBarMirrorMenu.setSelectedItemId(menuItem.getItemId());
                bottomBarMirrorMenu.setOnNavigationItemSelectedListener(this);
            }
        }
    }

    /**
     * Runs only when bottom bar colors are used and the bar is not inverted. The contrast of the
     * selected text color against black is measured, and below 4.5:1, the usual accessibility
     * threshold for text, checked items become white.
     */
    public final void applyBottomBarColors() {
        Context context = getApplicationContext();
        if (DeviceUtils.usesBottomBarColors(context)
                && !context.getResources().getBoolean(R.bool.customer_colors__bottom_bar_inverted)) {
            double contrast = ColorUtils.contrastRatio(
                    ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text_selected),
                    ContextCompat.getColor(context, R.color.oa_black)
            );

            if (contrast < 4.5) {
                // Apply text colors for bottom navigation to ensure sufficient contrast ratio
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_enabled}
                };
                int[] colors = new int[]{
                        ContextCompat.getColor(context, R.color.oa_white),
                        ContextCompat.getColor(context, R.color.customer_colors__appbuilder_generated_bottom_bar_text)
                };

                bottomNavigationView.setItemIconTintList(new ColorStateList(states, colors));
                bottomNavigationView.setItemTextColor(new ColorStateList(states, colors));
            }
        }
    }

    /**
     * Reads the theme set for the application in the package info and applies it to this activity.
     */
    public final void applyAppTheme() {
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo app = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
            this.setTheme(app.theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The activity's own package should always be found; if not, startup stops with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private void initializeAppServices() {
        // Called from the background block in checkRegistrationOnLaunch.
        Initializer.initialize(getApplicationContext());
    }

    public final void updateTrackRecorderItem() {
        // No effect when the track recorder is unavailable; the same check guards the preference
        // callback.
        if (!TrackRecorderSupport.isAvailable(getApplicationContext())) {
            return;
        }

        TrackingSettings trackingSettings = new TrackingSettings(this);
        boolean navigation = trackingSettings.getTemplateMode() == TrackingController.TemplateMode.NAVIGATION;

        // In navigation template mode the track_recorder item gets the short navigation subtitle;
        // in any other mode null is passed to clear it.
        fragmentAdapter.setItemSubtitle("track_recorder", navigation ? getString(R.string.nav_start_short) : null);
    }

    public boolean isFragmentFullscreen() {
        BaseFragment fragment = getCurrentFragment();
        // False when there is no current fragment.
        return fragment != null && fragment.isFullscreenRequested();
    }

    @Override
    public boolean hasFragmentWithTag(@NonNull String tag) {
        BaseFragment fragment = getCurrentFragment();
        // Looks only among the current fragment's children, which is where showDialog places its
        // dialogs.
        return fragment != null && fragment.hasChildFragment(tag);
    }

    @Override
    public @Nullable ContentFragment getCurrentFragment() {
        // Null before the adapter exists, as during the start of onCreate.
        return fragmentAdapter != null ? fragmentAdapter.getCurrentFragment() : null;
    }

    public final void setBottomBarVisibility(boolean visible) {
        int navigationBarHeight = DimensionUtils.getNavigationBarHeight(this);
        // When hidden, the bar is moved down by the navigation bar height and the drawer is locked
        // closed; when visible, both are reset.
        if (visible) {
            bottomBarTranslationY = 0;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            bottomBarTranslationY = navigationBarHeight;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The running animation is cancelled first so a quick show then hide ends at the last
        // requested offset.
        bottomNavigationView.animate().cancel();
        bottomNavigationView.animate().translationY(bottomBarTranslationY).start();
    }

    private void onUserChanged(@Nullable User user) {
        if (user != null) {
            // A signed-in user without a membership, or without pro status, sees the pro
            // membership block only while ProAccess is available; the login button is hidden for
            // any signed-in user.
            if ((user.getMembership() == null || !user.getMembership().isProUser()) && ProAccess.isAvailable(this)) {
                AnalyticsEvents.trackMenuClosed();

                // Show MENU button for free access status
                proMembershipLayout.setVisibility(View.VISIBLE);
            } else {
                proMembershipLayout.setVisibility(View.GONE);
            }
            loginButton.setVisibility(View.GONE);
        } else {
            // For a signed-out user the registration check runs only when the launch flag is set
            // and the prompt has not yet been shown.
            RegistrationPrompt registrationPrompt = new RegistrationPrompt(getApplicationContext());
            if (getResources().getBoolean(R.bool.community__show_registration_on_launch)
                    && !registrationPrompt.wasShown()) {
                checkRegistrationOnLaunch();
            }
            proMembershipLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        // Passes the user, which may be null, to CrashlyticsAccess.
        CrashlyticsAccess.setUser(user);

        // DMS apps show the organization logo for a signed-in user or the login dialog for a
        // signed-out one.
        if (getResources().getBoolean(R.bool.dms__enabled)) {
            RepositoryManager repositoryManager = RepositoryManager.instance(getApplicationContext());

            // Hide logo view by default
            visualImage.setVisibility(View.GONE);

            // The image gets 32dp of padding on each side and a height cap of 200dp, converted to
            // pixels.
            int padding = DimensionUtils.dpToPx(this, 32F);
            visualImage.setPadding(padding, padding, padding, padding);

            int maxHeight = DimensionUtils.dpToPx(this, 200F);
            visualImage.setMaxHeight(maxHeight);

            if (user == null) {
                // Show login dialog
                showLoginDialog();
            } else {
                // Get the logo id of the active session organization (if it has been set already)
                String logonOrganizationId = repositoryManager.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
                // Without a stored active organization id the image stays hidden.
                if (logonOrganizationId != null) {
                    LogonOrganization logonOrganization = UserExtensionsKt.findLogonOrganization(user, logonOrganizationId);

                    // The old image is cleared and the view shown even when no logo will load, so
                    // it appears empty in that case.
                    visualImage.setImageResource(0);
                    visualImage.setVisibility(View.VISIBLE);

                    if (logonOrganization != null && logonOrganization.getLogoId() != null) {
                        // The logo loads at its original size with ARGB_8888 decoding, which keeps
                        // transparency, and cross-fades in at low priority.
                        OAGlide.with(this)
                                .load(OAImage.builder(logonOrganization.getLogoId())
                                        .alpha(true)
                                        .build())
                                .priority(Priority.LOW)
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(visualImage);
                    }
                }

                // Activate facility search on DMS apps
                Set<Permission> contentPermissions = UserExtensionsKt.getContentPermissions(user, OoiType.FACILITY);
                // Builds {"parameters":[{"name":"type","value":"facility","type":"multiValue"}]}
                // for the search filter; the filter is enabled only if the user's facility
                // permissions contain VIEW_OF.
                ObjectNode data = ObjectMappers.getSharedMapper()
                        .createObjectNode()
                        .set("parameters", ObjectMappers.getSharedMapper()
                                .createArrayNode()
                                .add(ObjectMappers.getSharedMapper().createObjectNode()
                                        .put("name", "type")
                                        .put("value", "facility")
                                        .put("type", "multiValue")));

                fragmentAdapter.setSearchFilter("search", data, contentPermissions.contains(Permission.VIEW_OF));

                // Starts the session again now that a DMS user is known.
                OAApplication.initSession(this);
            }
        }
    }

    private void onPurchaseStateChanged(@NonNull BillingService.PurchaseState purchaseState) {
        // Preparing and finishing a purchase show a blocking dialog with their messages; any other
        // state hides the dialog, and the message given with it is unused.
        final boolean loading;
        final int message;
        if (purchaseState == BillingService.PurchaseState.PREPARING_PURCHASE) {
            message = R.string.alert_purchase_prepare;
            loading = true;
        } else if (purchaseState == BillingService.PurchaseState.FINISHING_PURCHASE) {
            message = R.string.alert_purchase_complete;
            loading = true;
        } else {
            message = com.zendelix.thueringerwald.R.string.pleaseWait;
            loading = false;
        }

        // All purchase states share one tag, so the dialog is shown at most once and the next
        // non-loading state dismisses it.
        showProgressDialog(loading, message, "tag_iap_progress_dialog");
    }

    private void onProductPurchased(@NonNull ProductType productType) {
        // Only the PRO and PRO_PLUS product types open the success dialog.
        if (productType == ProductType.PRO || productType == ProductType.PRO_PLUS) {
            PurchaseSuccessDialog.newInstance().show(getSupportFragmentManager(), "tag_iap_success_dialog");
        }
    }

    public final void showProgressDialog(final Boolean show, final int messageId, final String tag) {
        // The tag lookup makes showing idempotent; a null Boolean is treated like false and
        // dismisses any existing dialog.
        final MessageDialogs progressDialog = (MessageDialogs) getSupportFragmentManager().findFragmentByTag(tag);
        if (show != null && show) {
            if (progressDialog == null) {
                // The dialog cannot be cancelled by back or by touching outside it, so only a
                // later hide call removes it.
                MessageDialogs.builder()
                        .setIndeterminate(true)
                        .setMessage(getResources().getString(messageId))
                        .setCancelable(false)
                        .setDismissOnTouchOutside(false)
                        .build()
                        .show(getSupportFragmentManager(), tag);
            }
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * onAppServicesInitialized runs once initialization has finished, possibly after the activity
     * has saved its state, hence its state check.
     */
    public final void checkRegistrationOnLaunch() {
        // Initialization runs in the background block, and the result comes back to
        // onAppServicesInitialized.
        new OAX(this).util().block(() -> {
            initializeAppServices();
        }).async(this::onAppServicesInitialized);
    }

    private void onAppServicesInitialized(@Nullable Void value) {
        // If the state was already saved by the time initialization finished, no dialog is shown.
        if (!FragmentUtils.isStateSafe(this)) {
            return;
        }

        // The whole back stack is cleared synchronously before the registration dialog is shown
        // through the current fragment.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showDialog(RegistrationDialog.newInstance(true, false), "tag_registration_screen_dialog");
    }

    private void invalidateMenu(@NonNull Menu menu) {
        // Menus are compared by reference against each view's own menu; a menu owned by none of
        // the three views is ignored.
        if (menu == bottomNavigationView.getMenu()) {
            bottomNavigationView.invalidate();
        } else if (menu == navigationView.getMenu()) {
            navigationView.invalidate();
        } else if (menu == activitiesMenu.getMenu()) {
            activitiesMenu.invalidate();
        }
    }

    @Override
    public void addMapListener(@NonNull MapFragment.MapListener listener) {
        // A listener added twice is kept once, so it receives each event only once.
        if (!mapListeners.contains(listener)) {
            mapListeners.add(listener);
        }
    }

    @Override
    public void removeMapListener(@NonNull MapFragment.MapListener listener) {
        mapListeners.remove(listener);
    }

    @Override
    public void onSnippetsLoaded(@NonNull MapFragment fragment, @NonNull LatLng location, @NonNull List<OoiSnippet> snippets) {
        // Plain broadcast: every listener receives the event, and the map callbacks below that
        // return nothing follow the same pattern.
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetsLoaded(fragment, location, snippets);
        }
    }

    @Override
    public void onSnippetTapped(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetTapped(fragment, snippet);
        }
    }

    @Override
    public void onSnippetClicked(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetClicked(fragment, snippet);
        }
    }

    @Override
    public void onSnippetInfoClicked(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetInfoClicked(fragment, snippet);
        }
    }

    @Override
    public void onSnippetLongClicked(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetLongClicked(fragment, snippet);
        }
    }

    @Override
    public boolean onSnippetTouched(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet, @NonNull LatLng location) {
        // Every listener must accept the touch: the first false stops the loop and rejects it.
        // With no listeners the result is true.
        for (MapFragment.MapListener listener : mapListeners) {
            if (!listener.onSnippetTouched(fragment, snippet, location)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSnippetDropped(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet, @NonNull LatLng originPosition, @NonNull LatLng targetPosition) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetDropped(fragment, snippet, originPosition, targetPosition);
        }
    }

    @Override
    public void onSnippetMoved(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet, @NonNull LatLng originPosition, @NonNull LatLng newPosition) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetMoved(fragment, snippet, originPosition, newPosition);
        }
    }

    @Override
    public void onSnippetsClustered(@NonNull MapFragment fragment, @NonNull LatLng location, @NonNull List<OoiSnippet> clusteredSnippets) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetsClustered(fragment, location, clusteredSnippets);
        }
    }

    @Override
    public boolean onMapClick(@NonNull MapFragment fragment, @NonNull LatLng location) {
        // The first listener that returns true consumes the click and later ones are not called.
        // With no listeners the click is not consumed.
        for (MapFragment.MapListener listener : mapListeners) {
            if (listener.onMapClick(fragment, location)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMapModeChanged(@NonNull MapFragment fragment, MapFragment.MapMode mapMode) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onMapModeChanged(fragment, mapMode);
        }

        // Entering or leaving fullscreen changes bar visibility, padding and status bar alpha, so
        // the layout is recomputed after the listeners run.
        switch (mapMode) {
            case FULLSCREEN_ENABLED:
            case FULLSCREEN_DISABLED:
                // When entering or leaving fullscreen, update the layout explicitly
                updateMapLayout();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTrackingModeChanged(@NonNull MapFragment fragment, TrackingMode trackingMode) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onTrackingModeChanged(fragment, trackingMode);
        }
    }

    @Override
    public void onSegmentClicked(@NonNull MapFragment fragment, @NonNull Segment segment, @NonNull LatLng loc) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSegmentClicked(fragment, segment, loc);
        }
    }

    @Override
    public void onSegmentLongClicked(@NonNull MapFragment fragment, @NonNull Segment segment, @NonNull LatLng loc) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSegmentLongClicked(fragment, segment, loc);
        }
    }

    @Override
    public void onLocationChanged(@NonNull MapFragment fragment, @NonNull Location location) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onLocationChanged(fragment, location);
        }
    }

    @Override
    public View createSnippetView(@NonNull MapFragment fragment, @NonNull OoiSnippet ooiSnippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            // The first listener that returns a view supplies it; null is returned when none does,
            // or when there are no listeners.
            View snippetView = listener.createSnippetView(fragment, ooiSnippet);
            if (snippetView != null) {
                return snippetView;
            }
        }
        return null;
    }

    @Override
    public void onMarkerSelected(@NonNull MapFragment fragment, @NonNull String markerId, @NonNull Marker marker) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onMarkerSelected(fragment, markerId, marker);
        }
    }

    @Override
    public void onMarkerClicked(@NonNull MapFragment fragment, @NonNull String markerId, @NonNull Marker marker) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onMarkerClicked(fragment, markerId, marker);
        }
    }

    @Override
    public void onMarkerInfoClicked(@NonNull MapFragment fragment, @NonNull String markerId, @NonNull Marker marker) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onMarkerInfoClicked(fragment, markerId, marker);
        }
    }

    @Override
    public View createMarkerView(@NonNull MapFragment fragment, @NonNull String markerId, @NonNull Marker marker) {
        for (MapFragment.MapListener listener : mapListeners) {
            // Same first-non-null rule as createSnippetView, applied to marker views.
            View markerView = listener.createMarkerView(fragment, markerId, marker);
            if (markerView != null) {
                return markerView;
            }
        }
        return null;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handles taps from the bottom bar, the drawer and both header menus; the drawer is closed
        // whichever one was tapped.
        drawerLayout.closeDrawer(GravityCompat.START, true);

        // The id is resolved to the adapter's own item, so a mirror menu item maps to the matching
        // bottom bar entry. An unknown id returns false and leaves the selection unchanged.
        MenuItem realItem = fragmentAdapter.findMenuItem(item.getItemId());
        if (realItem != null) {
            fragmentAdapter.selectItem(realItem);
            clearActionMode();

            // The map is hidden from accessibility after a menu selection, and then both the
            // bottom bar and mirror menu are checked for the chosen item.
            updateAccessibility(false);
            selectBottomBarItem(realItem);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDrawerOpen() {
        drawerLayout.openDrawer(GravityCompat.START, true);
    }

    @Override
    public void onResumeFragment() {
        // Both callbacks are passed to the current fragment only when one exists.
        ContentFragment fragment = fragmentAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onResumeFragment();
        }
    }

    @Override
    public void onNavigationBack() {
        ContentFragment fragment = fragmentAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onNavigationBack();
        }
    }

    public final void showLoginDialog() {
        // Every back stack entry is removed synchronously before the login dialog is shown through
        // the current fragment.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showDialog(LoginDialog.newInstance(), "tag_login_screen_dialog");
    }

    public final void trackAppOpen() {
        // The version tracker tells a first install, an update and a normal start apart; the state
        // goes to the view model and the matching content reach aspect is tracked.
        RepositoryManager manager = RepositoryManager.instance(this);

        AppVersionTracker appVersionTracker = new AppVersionTracker(this);
        AppVersionState appVersionState = appVersionTracker.currentState();

        mainViewModel.setLaunchState(appVersionState);

        if (appVersionState instanceof FirstInstallState) {
            manager.getContentReach().track(ContentReachRepository.InternalAspect.APP_INSTALLED);
        } else if (appVersionState instanceof UpdatedState) {
            manager.getContentReach().track(ContentReachRepository.InternalAspect.APP_UPDATED);
        } else {
            manager.getContentReach().track(ContentReachRepository.InternalAspect.APP_STARTED);
        }

        // Request background sync for general content reach metrics
        manager.requestSync(Repository.Type.CONTENT_REACH);

        AppBootstrap.start(this);

        // The event name combines orientation and device class, for example
        // app_open_portrait_phone or app_open_landscape_tablet.
        AnalyticsEvents.trackCustomEvent(
                "app_open_"
                        + (DeviceUtils.isLandscape(getApplicationContext()) ? "landscape_" : "portrait_")
                        + (DeviceUtils.isTablet(this) ? "tablet" : "phone")
        );
    }

    /**
     * Runs when the splash dialog broadcasts its event and applies the skip checks in order, with
     * startup dialogs, including the first-run prompt, only at the end.
     */
    public final EventListener splashEventListener = new EventListener() {
        @Override
        public void onEvent() {
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                // Skip start up dialogs when app supports DMS
                return;
            }

            if (getResources().getBoolean(R.bool.viewranger_merge__enabled)
                    && hasFragmentWithTag("tag_login_screen_dialog")) {
                // Skip additional dialogs when login dialog is shown
                return;
            }

            RegistrationPrompt registrationPrompt = new RegistrationPrompt(getApplicationContext());
            // While the registration prompt has not been shown yet, or its dialog is currently
            // displayed, no other dialog is started on top of it.
            if (getResources().getBoolean(R.bool.community__enabled)
                    && getResources().getBoolean(R.bool.community__show_registration_on_launch)
                    && (!registrationPrompt.wasShown() || hasFragmentWithTag("tag_registration_screen_dialog"))) {
                // Skip additional dialogs when the registration dialog is pending or shown
                return;
            }

            // Requests map interaction before showing startup dialogs.
            mapFragment.requestMapInteraction(MapBoxFragment.MapInteraction::onInteraction);
            showStartupDialogs(true);
        }
    };

    /**
     * Same checks as the splash listener apart from the registration one, and passes false so the
     * first-run prompt is not shown after registration.
     */
    public final EventListener registrationEventListener = new EventListener() {
        @Override
        public void onEvent() {
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                // Skip start up dialogs when app supports DMS
                return;
            }

            if (getResources().getBoolean(R.bool.viewranger_merge__enabled)
                    && hasFragmentWithTag("tag_login_screen_dialog")) {
                // Skip additional dialogs when login dialog is shown
                return;
            }

            mapFragment.requestMapInteraction(MapBoxFragment.MapInteraction::onInteraction);
            showStartupDialogs(false);
        }
    };

    /**
     * The branches are tried in priority order: tutorial wizard, survey, content prompt, first-run
     * prompt. One call starts at most one of them.
     */
    public final void showStartupDialogs(boolean showFirstRunPrompt) {
        KnowledgePageStore knowledgeStore = new KnowledgePageStore(getApplicationContext());
        // The store is refreshed first so the pending check sees current data.
        knowledgeStore.refresh();
        if (knowledgeStore.isPending("tutorial_wizard_dialog")) {
            ContentFragment currentFragment = getCurrentFragment();

            // Page order with the route planner and track recorder enabled and the recorder
            // available: PAGE2, MAPS, PAGE3, NAVIGATION_TUTORIAL_PAGE_3, PAGE1, PAGE4. With
            // features off, their pages are simply left out.
            List<FeatureArgs.FeatureArgsBuilder> wizardPages = new ArrayList<>();
            if (getResources().getBoolean(R.bool.route_planner__enabled)) {
                wizardPages.add(new FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.WIZARD_PAGE2));
            }
            wizardPages.add(new FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.WIZARD_MAPS));
            if (getResources().getBoolean(R.bool.track_recorder__enabled)) {
                wizardPages.add(new FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.WIZARD_PAGE3));
            }
            if (TrackRecorderSupport.isAvailable(getApplicationContext())) {
                wizardPages.add(new FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.NAVIGATION_TUTORIAL_PAGE_3));
            }
            wizardPages.add(new FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.WIZARD_PAGE1));
            wizardPages.add(new FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.WIZARD_PAGE4));

            // The last tutorial page offers a login with redirect
            FeatureArgs.FeatureArgsBuilder lastPage = wizardPages.remove(wizardPages.size() - 1);
            // PAGE4 is always added last, so it is the page rebuilt here with LOGIN_WITH_REDIRECT
            // and the same section.
            wizardPages.add(new FeatureArgs.FeatureArgsBuilder(lastPage.getSection(), FeatureArgs.FeatureType.LOGIN_WITH_REDIRECT));

            Navigator.showWizard(currentFragment, wizardPages, "tag_tutorial_wizard_dialog");

            // Remember that the wizard has been shown
            knowledgeStore.markShown("tutorial_wizard_dialog");

        } else if (knowledgeStore.shouldShowSurvey(getApplicationContext())) {

            // Resources are looked up by name at runtime; an id of 0 means this build has no such
            // resource.
            int urlIdentifier = ResourceUtils.getResourceId(getApplicationContext(), "survey__url", "string");
            int iconIdentifier = ResourceUtils.getResourceId(getApplicationContext(), "survey__header", "drawable");

            // The survey needs its URL resource; without it nothing is shown and the remaining
            // branches are not tried.
            if (urlIdentifier != 0 && getString(urlIdentifier) != null) {
                Bundle intentData = new Bundle();
                intentData.putString("url", getString(urlIdentifier));

                KnowledgePageSnippet.Builder knowledgePageBuilder = KnowledgePageSnippet.builder()
                        .title(getString(R.string.popup_survey_title))
                        .teaserTitle(getString(R.string.popup_survey_title))
                        .teaserText(getString(R.string.popup_survey_text));

                if (iconIdentifier != 0) {
                    // The header drawable, when present, becomes the teaser image through its
                    // resource URI.
                    knowledgePageBuilder.teaserImage(IdObject.builder().id(ResourceUtils.getResourceUri(getApplicationContext(), iconIdentifier)).build());
                }

                ContentFragment currentFragment = getCurrentFragment();
                if (currentFragment != null) {
                    // The survey opens as a manual feature carrying the URL in its intent data and
                    // the built knowledge page; it is skipped without a current fragment.
                    Navigator.showFeature(currentFragment, new FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.MANUAL, FeatureArgs.FeatureType.OPEN_SURVEY, null, intentData, knowledgePageBuilder.build()));
                }
            }

        } else if (ContentPromptFragment.shouldShow(getApplicationContext())) {
            BaseFragment baseFragment = getCurrentFragment();
            if (baseFragment != null) {
                // The prompt is tagged with its class name and shown only when a current fragment
                // exists.
                baseFragment.showFragment(ContentPromptFragment.newInstance(), ContentPromptFragment.class.getName());
            }

        } else if (showFirstRunPrompt) {
            showFirstRunPrompt();
        }
    }

    public final void showFirstRunPrompt() {
        TourPathEditor pathEditor = new TourPathEditor(this);
        // The prompt is marked as shown before the editor opens, so it appears at most once even
        // if opening the editor fails.
        if (pathEditor.shouldShowPrompt()) {
            pathEditor.markPromptShown();
            Navigator.openPathEditor(getCurrentFragment());
        }
    }
}
