/*
 * Base for settings screens that build their preferences in code. It starts from an empty
 * preference screen, wraps the list in a frame with a centered loading view, and exposes a
 * lifecycle owner tied to the view. Subclasses switch between list and spinner with
 * setLoadingState and show dialogs through showFragmentSafely. The owner receives events from the
 * fragment's callbacks between view creation and view destruction, and is then replaced so each
 * new view gets a fresh one.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.PreferenceFragmentCompat
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.State
import app.dialogs.AppDialogFragment
import app.extensions.FragmentUtils

open class SettingsPreferenceFragment : PreferenceFragmentCompat() {

    /**
     * Lifecycle owner driven by this fragment's view lifecycle callbacks.
     */
    private class FragmentLifecycleOwner : LifecycleOwner {
        private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

        override fun getLifecycle(): LifecycleRegistry {
            return lifecycleRegistry
        }
    }

    private var rootView: View? = null
    private var loadingView: LoadingStateView? = null

    /**
     * A var so that onDestroyView can swap in a new owner, since a registry that has reached
     * DESTROYED cannot move back to CREATED.
     */
    private var lifecycleOwner = FragmentLifecycleOwner()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // An empty screen that subclasses fill with addPreference; nothing is inflated from XML.
        preferenceScreen = this.preferenceManager.createPreferenceScreen(this.requireContext())
    }

    /**
     * Wraps the preference list in a FrameLayout together with a centered loading view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        val frameLayout = FrameLayout(requireContext())
        frameLayout.addView(rootView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        loadingView = LoadingStateView(context)
        val loadingLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        loadingLayoutParams.gravity = Gravity.CENTER
        frameLayout.addView(loadingView, loadingLayoutParams)

        // Disable recycler view animations
        listView.itemAnimator?.apply {
            addDuration = 0
            changeDuration = 0
            moveDuration = 0
            removeDuration = 0
        }

        return frameLayout
    }

    override fun onDestroyView() {
        // Destroying the owner lets LiveData drop the observers registered through it before the
        // view goes away.
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        lifecycleOwner = FragmentLifecycleOwner()
        super.onDestroyView()
    }

    override fun onPause() {
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Upward events are sent after the super call and downward ones before it, so the owner's
        // state stays inside the fragment's own.
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStart() {
        super.onStart()
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onStop() {
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleOwner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    fun getLoadingView(): LoadingStateView? {
        return loadingView
    }

    fun getLifecycleOwner(): LifecycleOwner {
        return lifecycleOwner
    }

    fun showFragmentSafely(fragment: AppDialogFragment, tag: String?) {
        if (!FragmentUtils.isActive(this)) {
            return
        }
        // A null tag skips the duplicate check; when a fragment with a non-null tag already exists
        // in the child manager, no second dialog is added.
        if (tag != null && childFragmentManager.findFragmentByTag(tag) != null) {
            return
        }
        fragment.show(childFragmentManager, tag)
    }

    fun setLoadingState(progress: Boolean) {
        if (progress) {
            // INVISIBLE rather than GONE keeps the list's layout space while the spinner shows.
            rootView?.visibility = View.INVISIBLE
            loadingView?.setState(State.BUSY)
        } else {
            rootView?.visibility = View.VISIBLE
            loadingView?.setState(State.IDLE)
        }
    }
}
