/*
 * Shows the logged-in user's challenges by giving the shared list view a query for user content of
 * type challenge.
 */
package app.content

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R
import search.QueryArguments

/**
 * The challenges the logged-in user takes part in.
 */
class MyChallengesFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = getString(R.string.my_challenges__title)

    /**
     * The list view loads itself from the query, so this fragment keeps no state of its own.
     */
    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        OoiListFragment.listView(container.context, QueryArguments.builder().userContent(OoiType.CHALLENGE).build())

    companion object {
        @JvmStatic
        fun newInstance(): MyChallengesFragment = MyChallengesFragment()
    }
}
