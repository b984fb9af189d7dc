/*
 * Shows one help text in a module screen. newInstance stores the topic's enum name in the
 * arguments, and the content view maps it back with valueOf to the topic's string resource.
 */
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

    override fun getModuleTitle(): CharSequence = getString(R.string.help)

    /**
     * Throws when the arguments lack a topic or name an unknown constant, so instances must come
     * from newInstance.
     */
    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup): View =
        textView(container, getString(ScreenOpener.HelpTopic.valueOf(requireArguments().getString("topic")!!).text))

    companion object {
        @JvmStatic
        fun newInstance(request: Request) = HelpFragment().apply { arguments = Bundle().apply { putString("topic", request.topic.name) } }
    }
}
