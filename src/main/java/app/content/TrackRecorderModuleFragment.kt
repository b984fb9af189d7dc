package app.content

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.navigation.R as NavigationR
import com.zendelix.thueringerwald.R

/**
 * The track recorder section.
 */
class TrackRecorderModuleFragment : ModuleFragment() {

    override fun getModuleTitle(): CharSequence = getString(NavigationR.string.menu_track_recorder)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(R.string.track_recorder__text))

    companion object {
        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") context: Context): TrackRecorderModuleFragment = TrackRecorderModuleFragment()
    }
}
