package app.main

import android.app.Activity
import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.view.View

/**
 * Base of the app's fragments on the framework's android.app.Fragment. The host activity forwards
 * post-resume, window focus, back and new intents to it.
 */
abstract class BaseFragment : Fragment() {
    private var isDestroyed = false
    private var isPausedState = false

    val parentFragmentManager: FragmentManager
        get() = checkNotNull(fragmentManager) { "Fragment $this is not associated with a fragment manager" }

    fun requireActivity(): Activity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity")

    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this not attached to a context")

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun isDestroyedOrDetached(): Boolean = isDestroyed || activity == null || isDetached || !isAdded

    fun setDestroyed(value: Boolean) {
        isDestroyed = value
    }

    fun isPaused(): Boolean = isPausedState

    fun setPaused(value: Boolean) {
        isPausedState = value
    }

    open fun onPostResume() {}

    open fun onWindowFocusChanged(hasFocus: Boolean) {}

    /**
     * Returns true when the fragment consumed the back press.
     */
    open fun onBackPressed(): Boolean = false

    open fun onNewIntent(intent: Intent) {}
}
