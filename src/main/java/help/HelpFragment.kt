package help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zendelix.navigation.R
import com.zendelix.showcase.framework.ModuleFragment
import screens.ScreenOpener

/**
 * The help text of a part of the app.
 */
class HelpFragment : ModuleFragment() {

    class Request(val topic: ScreenOpener.HelpTopic)

    private val topic get() = ScreenOpener.HelpTopic.valueOf(requireArguments().getString(ARG_TOPIC)!!)

    override fun getModuleTitle(): CharSequence = getString(R.string.help)

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(when (topic) { ScreenOpener.HelpTopic.ROUTE_PLANNER -> R.string.tourplanner_help_text }))

    companion object {
        private const val ARG_TOPIC = "topic"

        @JvmStatic
        fun newInstance(request: Request): HelpFragment = HelpFragment().apply {
            arguments = Bundle().apply { putString(ARG_TOPIC, request.topic.name) }
        }
    }
}
