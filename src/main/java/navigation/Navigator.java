/*
 * Static helpers that hand navigation requests from fragments to the hosts that carry them out.
 * Sections go through the ContentFragment's listener or the NavigationHost's menu; sheets and
 * dialogs go through the fragment's showFragment or presentFragment. Feature pages arrive as
 * builders and are built just before they are shown in a FeatureDialog, with all the pages in one
 * dialog. The class holds no state, and each method that takes a nullable fragment does nothing
 * when it is null.
 */
package navigation;


import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ContentFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.thueringerwald.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.content.SearchModuleFragment;
import app.fragments.ShareDialogFragment;
import app.obbetro.ObbeTroSheet;
import community.LoginDialog;
import search.QueryArguments;
import wizard.FeatureArgs;
import wizard.FeatureDialog;

/**
 * Opens the app's sections, sheets and feature pages from a fragment.
 */
public final class Navigator {

    /** The parts of the app that feature and tutorial pages explain. */
    public enum NavigatorSection {
        /**
         * Each constant pairs a title and a text string resource for one feature page.
         */
        WIZARD_PAGE1(R.string.feature__wizard_page1_title, R.string.feature__wizard_page1_text),
        WIZARD_PAGE2(R.string.feature__wizard_page2_title, R.string.feature__wizard_page2_text),
        WIZARD_PAGE3(R.string.feature__wizard_page3_title, R.string.feature__wizard_page3_text),
        WIZARD_PAGE4(R.string.feature__wizard_page4_title, R.string.feature__wizard_page4_text),
        WIZARD_MAPS(R.string.feature__wizard_maps_title, R.string.feature__wizard_maps_text),
        NAVIGATION_TUTORIAL_PAGE_3(R.string.feature__navigation_title, R.string.feature__navigation_text),
        MANUAL(R.string.feature__manual_title, R.string.feature__manual_text),
        CHALLENGES(R.string.feature__challenges_title, R.string.feature__challenges_text),
        FLIGHT_3D_VIDEOS(R.string.feature__flight_3d_title, R.string.feature__flight_3d_text);

        @StringRes
        public final int title;
        @StringRes
        public final int text;

        NavigatorSection(@StringRes int title, @StringRes int text) {
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private Navigator() {
    }

    /** Selects the section with the given identifier. */
    public static void openSection(@NonNull ContentFragment fragment, @NonNull String identifier) {
        // With no listener attached, the request is dropped silently.
        ContentFragment.ContentListener listener = fragment.getContentListener();
        if (listener != null) {
            listener.navigateTo(identifier);
        }
    }

    /** Presents the pro membership menu. */
    public static void openMenu(@Nullable ContentFragment fragment) {
        if (fragment != null) {
            fragment.presentFragment(ObbeTroSheet.newInstance(), null);
        }
    }

    /** Shows the pages one after the other in one dialog. */
    public static void showWizard(@Nullable ContentFragment fragment, @NonNull List<FeatureArgs.FeatureArgsBuilder> pages, @NonNull String tag) {
        if (fragment == null) {
            return;
        }
        // The builders are built here in list order, so the pages appear in that order; an empty
        // list still opens the dialog, with no pages passed.
        List<FeatureArgs> built = new ArrayList<>();
        for (FeatureArgs.FeatureArgsBuilder page : pages) {
            built.add(page.build());
        }
        // The caller chooses the tag, unlike showFeature, which tags the dialog with
        // FeatureDialog's class name.
        fragment.showFragment(FeatureDialog.newInstance(fragment.requireContext(), built), tag);
    }

    public static void showFeature(@NonNull ContentFragment fragment, @NonNull FeatureArgs.FeatureArgsBuilder page) {
        fragment.showFragment(FeatureDialog.newInstance(fragment.requireContext(), Collections.singletonList(page.build())),
                FeatureDialog.class.getName());
    }

    public static void openFeature(@NonNull ModuleFragment fragment, @NonNull FeatureArgs.FeatureArgsBuilder page) {
        // A ModuleFragment is passed on as the ContentFragment that showFeature takes.
        showFeature(fragment, page);
    }

    /** Shares the content as a link; its images are not sent along. */
    public static void openShare(@NonNull BaseFragment fragment, @NonNull OoiSnippet snippet, @NonNull List<Image> images) {
        // Only the id and title reach the share dialog; a null title is passed as an empty string.
        fragment.showFragment(ShareDialogFragment.newInstance(snippet.getId(), snippet.getTitle() != null ? snippet.getTitle() : ""), "share_dialog");
    }

    /** Opens the route planner, where paths are drawn and edited. */
    public static void openPathEditor(@Nullable ContentFragment fragment) {
        if (fragment != null) {
            // The same as openSection with the route_planner identifier; openRoutePlanner reaches
            // that identifier through the host's menu instead.
            openSection(fragment, "route_planner");
        }
    }

    public static void openRoutePlanner(@NonNull BaseFragment.NavigationHost host) {
        host.selectMenuItem("route_planner");
    }

    /** Shows the login; after logging in the given section opens. */
    public static void openLogin(@NonNull ModuleFragment fragment, @Nullable String redirect) {
        // Shown through the fragment's own showFragment, tagged with the dialog's class name.
        fragment.showFragment(LoginDialog.newInstance(redirect), LoginDialog.class.getName());
    }

    /** Shows the login over any fragment, e.g. a sheet. */
    public static void openLogin(@NonNull Fragment fragment) {
        // Skipped when the fragment is detached or its child manager has saved its state, since
        // showing a dialog then would throw.
        if (fragment.isAdded() && !fragment.getChildFragmentManager().isStateSaved()) {
            LoginDialog.newInstance(null).show(fragment.getChildFragmentManager(), LoginDialog.class.getName());
        }
    }

    public static SearchModuleFragment createSearchFragment(@Nullable MapBoxFragment.MapInteraction mapInteraction, @NonNull FilterQueryX filterQuery) {
        // The filter query enters through a new QueryArguments builder; the map interaction may be
        // null.
        return SearchModuleFragment.newInstanceWithArguments(mapInteraction, QueryArguments.builder().filterQuery(filterQuery));
    }
}
