package app.content

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.thueringerwald.R

/**
 * The challenges the logged-in user takes part in.
 */
class MyChallengesFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = getString(R.string.my_challenges__title)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.my_challenges__text))

    companion object {
        @JvmStatic
        fun newInstance(): MyChallengesFragment = MyChallengesFragment()
    }
}
