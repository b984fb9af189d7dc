package app.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.binding.ModuleLayoutBinding
import com.zendelix.showcase.framework.ShowcaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.thueringerwald.R

/**
 * A container fragment that hosts a single view in the
 * content area.
 */
class ContainerFragment : ShowcaseFragment() {
  lateinit var loadingView: LoadingStateView
  private var intentStarted = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // The toolbar and loading view are bound before initContentView.
    return ModuleLayoutBinding.inflate(R.layout.fragment_container_module, inflater, container)
      .also {
        setupToolbar(it.findView(R.id.toolbar) as Toolbar)

        loadingView = it.findView(R.id.loading_state) as LoadingStateView
      }
      .run {
        // apply returns the binding itself, so root is the inflated layout's root.
        apply {
          initContentView(findView(R.id.fragment_container))
        }
      }
      .root
  }

  override fun onResume() {
    super.onResume()

    val intent = arguments?.getParcelable<Intent>("intent")
    // The intent is started once per screen, so returning from the launched activity does not
    // start it again.
    if (intent != null && !intentStarted) {
      intentStarted = true
      activity?.startActivity(intent)
    }

    // Loading ends on each resume, whether or not an intent was started.
    finishLoading()
  }

  companion object
}
