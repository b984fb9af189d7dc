/*
 * Routes incoming Android intents, deep-link URIs and click-action intents to screens through a
 * navigation host, and reports whether each one was consumed. handleIntentAction is the central
 * entry point. It reads the action, clears it on the activity's stored intent, then dispatches on
 * fixed action strings and, for view intents, on the URI scheme, host and path. Work that needs a
 * current module fragment is posted to a handler so it runs after the current message, and the
 * private helpers look up that fragment only when they run. The two parse methods turn web paths
 * into an OoiType, and handleClickActionIntent reuses the same dispatch by wrapping a URI in a
 * view intent.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.ArrayRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.zendelix.navigation.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.offline.OfflineContent;
import com.zendelix.showcase.settings.SettingsFragment;

import app.content.ChallengesFragment;
import app.content.CommunityFragment;
import app.content.DiscoverFragment;
import app.content.MyChallengesFragment;
import app.content.OfflineModuleFragment;
import app.content.OoiDetailsFragment;
import app.content.OoiListFragment;
import app.content.RegistrationFragment;
import app.content.ResetPasswordFragment;
import app.content.SearchModuleFragment;
import app.content.TrackRecorderModuleFragment;
import app.content.UserProfileFragment;
import app.content.WebViewFragment;

import app.obbetro.ObbeTroSheet;

import app.support.ResourceUtils;

import auth.SingleSignOnProviders;

import buddybeacon.BuddyBeaconLinks;

import dialogs.OfflineDialogFragment;

import wizard.FeatureArgs;

import navigation.Navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import search.QueryArguments;

import ui.UiUtils;

/**
 * Decides where to navigate according to the given intent.
 * <p>
 * Keep in mind that certain interactions are not allowed when {@code isStateSaved()} is {@code true}.
 * Use {@link #showProPage} and {@link #openSettingsFromIntent} as reference.
 */
public class DeepLinkHandler {

    /**
     * Navigation host used for every screen change: selecting or forwarding to menu items, showing
     * fragments and reading the current module fragment.
     */
    public final BaseFragment.NavigationHost navigator;
    /**
     * Source of map interactions. Only the search routing for web list links reads it, and it uses
     * the first interaction it yields.
     */
    public final ModuleFragment.InteractionSource interactionSource;

    /**
     * Both collaborators are stored as given and are not checked for null, so they must be usable
     * before any handle method runs.
     */
    public DeepLinkHandler(BaseFragment.NavigationHost navigator, ModuleFragment.InteractionSource interactionSource) {
        this.navigator = navigator;
        this.interactionSource = interactionSource;
    }

    /**
     * Packs the intent's extras together with its action under "intent_action", so a module
     * fragment that receives only a Bundle can still tell which action opened it.
     */
    public static Bundle withIntentAction(Intent intent) {
        Bundle bundle = intent.getExtras();
        // An intent without extras yields null here, so an empty bundle is created to always have
        // somewhere to store the action.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // A null action is stored as a null string value rather than being skipped.
        bundle.putString("intent_action", intent.getAction());
        return bundle;
    }

    /**
     * Derives the object type from a web path, first by asking OoiType.from about path segments
     * and then by keyword. For /a/b/c, segment b is tried first and c only if b is not recognised.
     * Segment 0 is never tried, so a path with a single segment goes straight to the keyword
     * checks. Returns null when the URI or its path is null or nothing matches.
     */
    @Nullable
    public final OoiType parseOoiType(@Nullable Uri uri) {
        if (uri != null && uri.getPath() != null) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 1) {
                OoiType type = OoiType.from(pathSegments.get(1));
                // The second attempt needs at least three segments, so /a/b with an unrecognised b
                // skips it.
                if (type == null && pathSegments.size() > 2) {
                    type = OoiType.from(pathSegments.get(2));
                }
                if (type != null) {
                    return type;
                }
            }

            // Keyword fallback where the first matching substring wins in this order, so a path
            // containing both "/author/" and "/route/" is read as USER. Each keyword is enclosed
            // in slashes, so "/route/" does not match "/routes/".
            if (uri.getPath().contains("/author/")) {
                return OoiType.USER;
            } else if (uri.getPath().contains("/route/")) {
                return OoiType.TOUR;
            } else if (uri.getPath().contains("/joint-trip/")) {
                return OoiType.TEAM_ACTIVITY;
            } else if (uri.getPath().contains("/media/")) {
                return OoiType.IMAGE;
            } else if (uri.getPath().contains("/accommodation/")) {
                return OoiType.LODGING;
            } else if (uri.getPath().contains("/list/")) {
                return OoiType.BASKET;
            } else if (uri.getPath().contains("/group/")) {
                return OoiType.SOCIAL_GROUP;
            }
        }

        return null;
    }

    /**
     * Maps list-page paths to a type by their ending, which must include the trailing slash.
     * "/en/routes/" gives TOUR, but "/en/routes" without the slash gives null. Checks run in order
     * and the first suffix match wins; null is returned for a null URI, a null path or no match.
     */
    @Nullable
    public final OoiType parseOoiTypeFromPathSuffix(@Nullable Uri uri) {
        if (uri != null && uri.getPath() != null) {
            String path = uri.getPath();
            if (path.endsWith("/routes/")) {
                return OoiType.TOUR;
            } else if (path.endsWith("/places-to-visit/")) {
                return OoiType.POI;
            } else if (path.endsWith("/eat-and-drink/")) {
                return OoiType.GASTRONOMY;
            } else if (path.endsWith("/huts/")) {
                return OoiType.HUT;
            } else if (path.endsWith("/accommodations/")) {
                return OoiType.LODGING;
            } else if (path.endsWith("/skiresorts/")) {
                return OoiType.SKIRESORT;
            } else if (path.endsWith("/conditions/")) {
                return OoiType.CONDITION;
            } else if (path.endsWith("/webcams/")) {
                return OoiType.WEBCAM;
            } else if (path.endsWith("/events/")) {
                return OoiType.EVENT;
            } else if (path.endsWith("/offers/")) {
                return OoiType.OFFER;
            } else if (path.endsWith("/stories/")) {
                return OoiType.STORY;
            } else if (path.endsWith("/literatures/")) {
                return OoiType.LITERATURE;
            } else if (path.endsWith("/lists/")) {
                return OoiType.BASKET;
            } else if (path.endsWith("/avalanches/")) {
                return OoiType.AVALANCHE_REPORT;
            } else if (path.endsWith("/challenges/")) {
                return OoiType.CHALLENGE;
            } else if (path.endsWith("/joint-trips/")) {
                return OoiType.TEAM_ACTIVITY;
            } else if (path.endsWith("/groups/")) {
                return OoiType.SOCIAL_GROUP;
            }
        }

        return null;
    }

    /**
     * Presents an ObbeTroSheet on top of the current module fragment. If no module fragment is
     * current when the posted call runs, nothing is shown.
     */
    private void showProPage() {
        BaseFragment fragment = navigator.getCurrentModuleFragment();
        if (fragment != null) {
            fragment.presentFragment(ObbeTroSheet.newInstance(), null);
        }
    }

    /**
     * Tries three targets in order and stops at the first that accepts the intent: the current
     * module fragment's own extras handling, then the "settings" menu item, then a newly created
     * SettingsFragment.
     */
    private void openSettingsFromIntent(Intent intent) {
        ModuleFragment moduleFragment = navigator.getCurrentModuleFragment();
        // The module fragment is asked only when its state is not saved and it is not detached,
        // because fragment transactions after state saving are not allowed. In those cases the
        // menu item or the new fragment takes over.
        if (moduleFragment != null &&
                !moduleFragment.isStateSaved() && !moduleFragment.isDetached() &&
                moduleFragment.handleIntentExtras(withIntentAction(intent))) {
            return;
        }

        if (navigator.forwardToMenuItem("settings", intent)) {
            return;
        }

        // Both extras may be absent; a null root key and a null title are passed to
        // SettingsFragment.newInstance as they are.
        final String rootKey = intent.getStringExtra(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT);
        final String title = intent.getStringExtra("module_title");
        navigator.showFragmentForIntent(SettingsFragment.newInstance(rootKey, title), intent, null);
    }

    /**
     * Used for the associated site's /pro.html link and does the same as showProPage does for the
     * custom-scheme pro host.
     */
    private void showProPageFromLink() {
        BaseFragment fragment = navigator.getCurrentModuleFragment();
        if (fragment != null) {
            fragment.presentFragment(ObbeTroSheet.newInstance(), null);
        }
    }

    /**
     * Same three-step fallback as openSettingsFromIntent, with "search" as the menu item and a
     * SearchModuleFragment created without arguments as the last resort.
     */
    private void openSearchFromIntent(Intent intent) {
        ModuleFragment moduleFragment = navigator.getCurrentModuleFragment();
        if (moduleFragment != null &&
                !moduleFragment.isStateSaved() && !moduleFragment.isDetached() &&
                moduleFragment.handleIntentExtras(withIntentAction(intent))) {
            return;
        }

        if (navigator.forwardToMenuItem("search", intent)) {
            return;
        }

        SearchModuleFragment search = SearchModuleFragment.newInstance(null);
        navigator.showFragmentForIntent(search, intent, null);
    }

    /**
     * Passes the whole link text to the follow logic. The link is dropped when no module fragment
     * is current.
     */
    private void startBuddyBeaconFollowing(Uri uri) {
        ModuleFragment moduleFragment = navigator.getCurrentModuleFragment();
        if (moduleFragment != null) {
            BuddyBeaconLinks.startFollowing(moduleFragment, uri.toString());
        }
    }

    /**
     * Requires a signed-in user. checkLogin reports the outcome to the callback, which then shows
     * the user's challenges or, on failure, opens the challenges login feature.
     */
    private void openMyChallenges() {
        ModuleFragment moduleFragment = navigator.getCurrentModuleFragment();
        if (moduleFragment != null) {
            UiUtils.checkLogin(moduleFragment, isLoginSuccessful -> {
                if (isLoginSuccessful) {
                    navigator.showFragment(MyChallengesFragment.newInstance(), null);
                } else {
                    Navigator.openFeature(moduleFragment, new FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.CHALLENGES, FeatureArgs.FeatureType.LOGIN));
                }

                return null;
            });
        }
    }

    /**
     * Opens the community login flow for the custom-scheme login host.
     */
    private void openCommunityForLogin() {
        ModuleFragment moduleFragment = navigator.getCurrentModuleFragment();
        if (moduleFragment != null) {
            Navigator.openLogin(moduleFragment, "community");
        }
    }

    /**
     * Same login flow as openCommunityForLogin, used for the login page under the community or
     * my-page host.
     */
    private void openCommunityForLoginPath() {
        ModuleFragment moduleFragment = navigator.getCurrentModuleFragment();
        if (moduleFragment != null) {
            Navigator.openLogin(moduleFragment, "community");
        }
    }

    /**
     * Returns {@code true}, if the intents action has been handled.
     */
    public boolean handleIntentAction(AppCompatActivity activity, Intent intent) {
        // Without an action there is nothing to dispatch, and the intent is left untouched.
        String action = intent.getAction();
        if (null == action) {
            return false;
        }

        // Bound to the main looper, so posted navigation runs on the UI thread after the current
        // message has finished.
        Handler handler = new Handler(Looper.getMainLooper());
        // The copy is taken before the action is cleared, so posted lambdas and the view branch
        // still see the original action, data and extras.
        Intent originalIntent = new Intent(intent);

        // Clear the intent to not handle the same action twice
        intent.setAction(null);
        // Storing the cleared intent on the activity means a later call with getIntent() returns
        // false at the null-action check instead of navigating a second time.
        activity.setIntent(intent);

        // Each case either returns true after starting navigation or breaks to the final return
        // false, which means nothing here consumed the intent.
        switch (action) {
            case Intent.ACTION_APPLICATION_PREFERENCES:
                navigator.selectMenuItem("settings");
                return true;

            // Map, search, snippet and assistant search actions all lead to the search screen. The
            // work is posted so the current module fragment is looked up only after the current
            // message.
            case "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION":
            case "com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION":
            case "com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION":
            case "com.google.android.gms.actions.SEARCH_ACTION":
                handler.post(() -> openSearchFromIntent(originalIntent));
                return true;

            // Shows the offline dialog only if no fragment with its class-name tag is present.
            // When one is already shown, the case breaks and the method returns false.
            case "com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION":
                if (activity.getSupportFragmentManager().findFragmentByTag(OfflineDialogFragment.class.getName()) == null) {
                    OfflineDialogFragment offlineDialog = OfflineDialogFragment.newInstance();
                    offlineDialog.show(activity.getSupportFragmentManager(), OfflineDialogFragment.class.getName());
                    return true;
                }

                break;

            case "com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION":
                // Posted like the search actions, so the settings fallback chain runs later and
                // checks the module fragment's saved state at that time.
                new Handler().post(() -> openSettingsFromIntent(originalIntent));
                return true;

            case "com.zendelix.showcase.MENU_ITEM_INTENT_ACTION": {
                // Reads the extra from the cleared intent, which still carries its extras because
                // only the action was removed. Without "target_menu_item" the case breaks and
                // false is returned.
                if (intent.hasExtra("target_menu_item")) {
                    String tag = intent.getStringExtra("target_menu_item");
                    navigator.selectMenuItem(tag);
                    return true;
                }
            }
            break;

            // Always shows the offline module with map content, without trying a menu item first.
            case "com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION": {
                navigator.showFragment(OfflineModuleFragment.newInstance(activity, OfflineContent.ContentType.MAP), null);
                return true;
            }

            case Intent.ACTION_VIEW: {
                // A view intent without data is not handled.
                Uri uri = originalIntent.getData();

                if (uri == null) {
                    return false;
                }

                // Custom schemes are the app's own scheme or the generic one. The host then names
                // an object type, the generic object host, or a feature page.
                if (activity.getString(R.string.app__url_scheme).equals(uri.getScheme()) ||
                        activity.getString(com.zendelix.thueringerwald.R.string.app_uri_scheme_generic).equals(uri.getScheme())) {

                    // A host that OoiType.from recognises is treated as an object link, so the
                    // last path segment is then opened as that object's id.
                    OoiType ooiType = OoiType.from(uri.getHost());
                    // Only hosts that are neither the generic object host nor a known type reach
                    // the feature-host checks below, and the first matching host wins.
                    if (!activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_ooi).equals(uri.getHost()) &&
                            null == ooiType) {
                        if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_oois).equals(uri.getHost())) {
                            String title = uri.getQueryParameter("title");
                            // The last path segment holds a comma-separated id list. For example,
                            // "12,34,56" becomes the ids ["12","34","56"] of the list query; an
                            // empty or missing segment is not handled.
                            String ids = uri.getLastPathSegment();
                            //noinspection ConstantConditions
                            if (ids == null || ids.isEmpty()) {
                                return false;
                            }

                            navigator.showFragment(OoiListFragment.Companion.newInstance(title, QueryArguments.builder()
                                    .ids(Arrays.asList(ids.split(",")))), null);
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_community).equals(uri.getHost())
                                || activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_mypage).equals(uri.getHost())) {
                            String title = uri.getQueryParameter("title");
                            String page = uri.getLastPathSegment();

                            // The community screen is shown first, through its menu item or as a
                            // new fragment, so registration or login opens on top of it. Any other
                            // page value just leaves the community screen shown.
                            if (!navigator.selectMenuItem("community")) {
                                navigator.showFragment(CommunityFragment.newInstance(), null);
                            }

                            if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_path_registration).equals(page)) {
                                navigator.showFragment(RegistrationFragment.newInstance(new OAX(activity), title), null);
                            } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_path_login).equals(page)) {
                                // Login is posted so it runs after the community screen has been
                                // started.
                                handler.post(this::openCommunityForLoginPath);
                            }
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_activated_user).equals(uri.getHost())) {
                            if (!navigator.selectMenuItem("community")) {
                                navigator.showFragment(CommunityFragment.newInstance(), null);
                            }
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_reset_password).equals(uri.getHost())) {
                            // A reset link without a token falls through to the final return false
                            // of this block.
                            String token = uri.getQueryParameter("token");

                            if (token != null) {
                                navigator.showFragment(ResetPasswordFragment.newInstance(new OAX(activity), token), null);
                                return true;
                            }
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_tourplanner).equals(uri.getHost())
                                || activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_tourplanner_de).equals(uri.getHost())) {
                            // Both tour planner host spellings open the route planner directly.
                            Navigator.openRoutePlanner(navigator);
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_trackrecorder).equals(uri.getHost())) {
                            if (!navigator.selectMenuItem("track_recorder")) {
                                navigator.showFragment(TrackRecorderModuleFragment.newInstance(activity), null);
                            }
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_pro).equals(uri.getHost())) {
                            // The pro, login and my-challenges hosts need the current module
                            // fragment, so they are posted rather than run inline.
                            handler.post(this::showProPage);
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_login).equals(uri.getHost())) {
                            handler.post(this::openCommunityForLogin);
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_map).equals(uri.getHost())
                                || activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_map_de).equals(uri.getHost())) {
                            // Map hosts prefer the "search" menu item. A new SearchModuleFragment
                            // is shown only when that item cannot be selected.
                            if (!navigator.selectMenuItem("search")) {
                                navigator.showFragment(new SearchModuleFragment(), null);
                            }
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_discover).equals(uri.getHost())) {
                            if (!navigator.selectMenuItem("discover_page")) {
                                navigator.showFragment(new DiscoverFragment(), null);
                            }

                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_places_to_visit).equals(uri.getHost())
                                || activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_places_to_visit_with_divider).equals(uri.getHost())) {
                            // Both places-to-visit host spellings open search filtered to POI,
                            // always as a new fragment.
                            navigator.showFragment(SearchModuleFragment.newInstanceWithArguments(null, QueryArguments.builder()
                                    .filterQuery(FilterQueryX.builder().type(SearchType.POI).build())), null);
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_viewranger).equals(uri.getHost()) &&
                                activity.getResources().getBoolean(R.bool.viewranger_merge__enabled)) {
                            // Only taken when the merge feature flag is on. With the flag off this
                            // host matches nothing below and the block returns false.
                            return handleViewrangerMerge(activity, uri, navigator);
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_challenges).equals(uri.getHost()) &&
                                activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                            // Challenge hosts also require the challenges flag; when it is off
                            // they fall through to return false.
                            navigator.showFragment(ChallengesFragment.newInstance(), null);
                            return true;
                        } else if (activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_mychallenges).equals(uri.getHost()) &&
                                activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                            // After signing in the app navigates to the challenges
                            handler.post(this::openMyChallenges);
                            return true;
                        }

                        return false;
                    }

                    // Object links of type CHALLENGE are rejected while the challenges flag is
                    // off.
                    if (ooiType == OoiType.CHALLENGE && !activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                        return false;
                    }

                    String title = uri.getQueryParameter("title");
                    String share = uri.getQueryParameter("share");
                    // The object id is the last path segment, and a link with no path segment is
                    // not handled. For the generic object host, ooiType stays null and is passed
                    // on as it is.
                    String ooiId = uri.getLastPathSegment();
                    if (ooiId != null) {
                        // USER objects open a profile page. Any other type opens the details
                        // screen with the title and share parameters, either of which may be null.
                        if (ooiType == OoiType.USER) {
                            navigator.showFragment(UserProfileFragment.newInstance(activity, ooiId), null);
                        } else {
                            navigator.showFragment(OoiDetailsFragment.newInstance(ooiId, title, ooiType, null, share, null), null);
                        }
                        return true;
                    }

                    return false;
                } else if (activity.getString(R.string.app__url_scheme).concat("vr").equals(uri.getScheme()) &&
                        activity.getString(com.zendelix.thueringerwald.R.string.app_uri_host_viewranger).equals(uri.getHost()) &&
                        activity.getResources().getBoolean(R.bool.viewranger_merge__enabled)) {
                    // Second custom scheme: the app scheme with "vr" appended, accepted only for
                    // the merge host with the merge flag on.
                    return handleViewrangerMerge(activity, uri, navigator);
                } else if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
                    // Shared or opened files open the import editor once. If one is already shown,
                    // the branch falls through to the break and false is returned.
                    if (activity.getSupportFragmentManager().findFragmentByTag(TourPathEditor.class.getName()) == null) {
                        TourPathEditor importDialog = TourPathEditor.newInstance(uri);
                        importDialog.show(activity.getSupportFragmentManager(), TourPathEditor.class.getName());
                        return true;
                    }
                } else if ("https".equals(uri.getScheme())) {
                    // The resource is looked up by name, so builds without it get 0 and skip the
                    // domain check.
                    @ArrayRes int associatedDomainsId = ResourceUtils.getResourceId(activity, "app__associated_domains", "array");
                    if (associatedDomainsId != 0) {
                        String[] associatedDomains = activity.getResources().getStringArray(associatedDomainsId);
                        for (String associatedDomain : associatedDomains) {
                            // Any associated domain whose path contains "bb" anywhere starts
                            // following, as long as the buddy beacon flag is on. This is a
                            // substring test, not a segment match.
                            if (associatedDomain.equals(uri.getHost()) &&
                                    uri.getPath() != null && uri.getPath().contains("bb") &&
                                    activity.getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                                CrashlyticsAccess.logNonFatal("start following using deeplink");
                                handler.post(() -> startBuddyBeaconFollowing(uri));
                                return true;
                            }
                        }
                    }

                    // Without an associated site resource, no further web link can be handled.
                    @StringRes int associatedSiteId = ResourceUtils.getResourceId(activity, "app__associated_site", "string");
                    if (associatedSiteId == 0) {
                        return false;
                    }

                    String associatedSite = activity.getString(associatedSiteId);
                    // Path checks below run in a fixed order and the first match returns: pro
                    // page, route planner, map, my page, list pages by suffix, then single
                    // objects.
                    if (associatedSite.equals(uri.getHost())) {
                        final String path = uri.getPath();
                        if (path != null && uri.getPath().endsWith("/pro.html")) {
                            handler.post(this::showProPageFromLink);
                            return true;
                        }
                        if (path != null && uri.getPath().endsWith("/routeplanner/")) {
                            Navigator.openRoutePlanner(navigator);
                            return true;
                        }
                        if (path != null && uri.getPath().endsWith("/map/")) {
                            if (!navigator.selectMenuItem("search")) {
                                navigator.showFragment(SearchModuleFragment.newInstance(null), null);
                            }
                            return true;
                        }
                        if (path != null && uri.getPath().endsWith("/mypage/")) {
                            if (!navigator.selectMenuItem("community")) {
                                navigator.showFragment(CommunityFragment.newInstance(), null);
                            }
                            return true;
                        }
                        // parseOoiTypeFromPathSuffix is called once for the test and again for the
                        // value; both calls give the same type for the same URI.
                        if (path != null && parseOoiTypeFromPathSuffix(uri) != null) {
                            Intent localIntent = null;
                            OoiType type = parseOoiTypeFromPathSuffix(uri);
                            // Challenge list links are consumed even when the challenges flag is
                            // off, in which case nothing is shown.
                            if (type == OoiType.CHALLENGE) {
                                if (activity.getResources().getBoolean(R.bool.challenges__enabled)) {
                                    navigator.showFragment(ChallengesFragment.newInstance(), null);
                                }
                                return true;
                            }
                            // Baskets first try their menu item, and if that fails the flow
                            // continues to the search handling below. Avalanche reports are
                            // forwarded and reported as handled whatever forwarding returns.
                            if (type == OoiType.BASKET) {
                                if (navigator.forwardToMenuItem("project_baskets", intent)) {
                                    return true;
                                }
                            } else if (type == OoiType.AVALANCHE_REPORT) {
                                navigator.forwardToMenuItem("avalanche_reports", intent);
                                return true;
                            }
                            // Types for which SearchType.from gives null produce no screen but
                            // still return true.
                            SearchType searchType = SearchType.from(type);
                            if (searchType != null) {
                                FilterQueryX filterQuery = FilterQueryX.builder().type(searchType).build();
                                // Collects all map interactions from the source. Only the first is
                                // given to the new search fragment, or null when there are none.
                                List<MapBoxFragment.MapInteraction> interactions = new ArrayList<>();
                                interactionSource.forEachMapInteraction(interactions::add);
                                SearchModuleFragment search = Navigator.createSearchFragment(
                                        interactions.isEmpty() ? null : interactions.get(0),
                                        filterQuery);
                                // The search fragment's arguments are rewrapped as extras of a
                                // marker-action intent so the search menu item can apply the same
                                // filter. Without arguments, localIntent stays null and is passed
                                // on as null.
                                Bundle extras = search.getArguments();
                                if (extras != null) {
                                    localIntent = new Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM");
                                    localIntent.putExtras(extras);
                                }

                                // If the menu item does not accept the forward, the search
                                // fragment is shown directly.
                                if (!navigator.forwardToMenuItem("search", localIntent)) {
                                    navigator.showFragment(search, null);
                                }
                            }
                            return true;
                        }
                        // Single-object web links. Once a type is recognised, true is returned
                        // even when no id is found.
                        if (path != null && parseOoiType(uri) != null) {
                            String ooiId = uri.getLastPathSegment();
                            //noinspection ConstantConditions
                            if (ooiId != null) {
                                String title = uri.getQueryParameter("title");
                                String share = uri.getQueryParameter("share");
                                // Parsed again for the value; the same URI gives the same type.
                                OoiType type = parseOoiType(uri);

                                if (type == OoiType.USER) {
                                    navigator.showFragment(UserProfileFragment.newInstance(activity, ooiId), null);
                                } else {
                                    navigator.showFragment(OoiDetailsFragment.newInstance(ooiId, title, type, null, share, null), null);
                                }
                            }
                            return true;
                        }
                    }

                    return false;
                }
            }
            // Reached from the view case when the import dialog was already shown or when no
            // scheme branch matched; control then ends at return false.
            break;
        }
        return false;
    }

    /**
     * Handles a merge link whose path contains "/merge" and that carries a token query parameter.
     * It starts an asynchronous request for a redirect URL and returns true at once. The web view
     * screen is shown only later, when the result arrives.
     */
    public static boolean handleViewrangerMerge(AppCompatActivity activity, Uri uri, BaseFragment.NavigationHost navigator) {
        if (uri.getPath() != null && uri.getPath().contains("/merge") && uri.getQueryParameter("token") != null) {
            final String token = uri.getQueryParameter("token");
            if (token == null) {
                return false;
            }
            // The single sign-on flag is read from resources and passed to the request, with
            // GOOGLE as the only provider.
            final boolean singleSignOnEnabled = activity.getResources().getBoolean(R.bool.community__single_sign_on__enabled);
            new OAX(activity).communityX()
                    .getViewrangerMergeUrl(false, token, singleSignOnEnabled, SingleSignOnProviders.of(SingleSignOnProvider.GOOGLE))
                    .async(new ResultListener<String>() {
                        @Override
                        public void onResult(String redirectUrl) {
                            // Runs when the request delivers a result; the token, the merge
                            // profile title and the redirect URL are given to the web view.
                            final WebViewFragment webViewFragment = WebViewFragment.newInstance(token,
                                    activity.getString(R.string.viewranger_merge_profile),
                                    redirectUrl);
                            navigator.showFragment(webViewFragment, null);
                        }
                    });

            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when every bit of flag is set. With flags 0x5 and flag 0x4 the mask is 0x4, so the
     * result is true; with flag 0x6 the mask is 0x4, not 0x6, so it is false. A flag of 0 always
     * gives true.
     */
    public static boolean hasFlag(Intent intent, int flag) {
        return (intent.getFlags() & flag) == flag;
    }

    /**
     * Returns {@code true} if the filtered intent has been handled.
     */
    public boolean handleClickActionIntent(AppCompatActivity activity, Intent intent) {
        // Intents carrying "click_action" are treated as view links; intents without it are left
        // alone.
        if (!intent.hasExtra("click_action")) {
            return false;
        }

        String uriSpec = intent.getStringExtra("click_action");
        // Builds a new view intent, so handleIntentAction clears the action on this intent rather
        // than on the one passed in, and stores it as the activity's intent.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriSpec));
        return handleIntentAction(activity, viewIntent);
    }
}
