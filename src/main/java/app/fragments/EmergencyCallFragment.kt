/*
 * Opens the phone dialer with a number supplied by EmergencyCallViewModel, using an empty
 * placeholder view as the fragment's content.
 */
package app.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.api.viewmodel.EmergencyCallViewModel
import com.zendelix.showcase.framework.ShowcaseFragment

class EmergencyCallFragment : ShowcaseFragment() {
  lateinit var viewModel: EmergencyCallViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    viewModel = ViewModelProvider(this)[EmergencyCallViewModel::class.java]
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return View(inflater.context)
      .also { initContentView(it) }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Each emission of numbers ends the loading state and launches a new dial intent, so a
    // repeated emission opens the dialer again.
    viewModel.numbers.observe(observerLifecycleOwner()) { numbers ->
      finishLoading()

      requireActivity().startActivity(
        Intent(Intent.ACTION_DIAL).apply {
          // Emergency is preferred; medical is used only when emergency is null, and if both are
          // null the intent carries no number.
          numbers?.emergency?.let {
            data = Uri.parse("tel:$it")
          } ?: run {
            numbers?.medical?.let {
              data = Uri.parse("tel:$it")
            }
          }
        }
      )
    }
  }
}
