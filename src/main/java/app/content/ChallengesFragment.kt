/*
 * Shows the list of challenges as a search for the challenge type, built by the object list
 * fragment. After the view exists, a stored flag decides whether the challenges introduction
 * opens; it opens on the first visit only.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.ChallengePreferences
import com.zendelix.thueringerwald.R
import navigation.Navigator
import search.QueryArguments
import wizard.FeatureArgs

/**
 * The challenges the community runs. The first visit explains them once.
 */
class ChallengesFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = getString(R.string.challenges__title)

    /**
     * The list view is built from a filter query whose only criterion is the challenge type.
     */
    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View = OoiListFragment.listView(
        container.context,
        QueryArguments.builder().filterQuery(FilterQueryX.builder().type(SearchType.CHALLENGE).build()).build()
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val preferences = ChallengePreferences(requireContext())
        if (!preferences.isOnboardingShown) {
            // The flag is set before the introduction opens, so closing it at once still counts as
            // shown.
            preferences.setOnboardingShown(true)
            Navigator.showFeature(this, FeatureArgs.FeatureArgsBuilder(Navigator.NavigatorSection.CHALLENGES))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): ChallengesFragment = ChallengesFragment()
    }
}
