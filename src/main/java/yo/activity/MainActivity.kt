/*
 * Owns the main fragment, relays activity-only callbacks to it and tracks the paused state. It
 * also switches showing over the lock screen, using the per-window calls from API 27 on and window
 * flags before that.
 */
package yo.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import app.main.ActivityEvent
import app.main.MainFragment
import host.Host
import rs.core.event.Signal

/**
 * Hosts [MainFragment] and forwards to it what only an activity hears: post-resume, window
 * focus, back and new intents.
 */
class MainActivity : Activity() {
    /**
     * Fires on each restart, after the activity comes back from stopped.
     */
    val onActivityEvent = Signal<ActivityEvent>()
    private var isPausedState = true
    private var isShowWhenLockedState = false

    private val fragment: MainFragment?
        get() = fragmentManager.findFragmentById(android.R.id.content) as MainFragment?

    override fun onCreate(savedInstanceState: Bundle?) {
        // Host is set up before super.onCreate, so it is ready when a restored or new fragment
        // starts.
        Host.init(this)
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would make a second one.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, MainFragment()).commit()
        }
    }

    override fun onRestart() {
        super.onRestart()
        onActivityEvent.dispatch(ActivityEvent())
    }

    override fun onResume() {
        // Cleared before super.onResume, so the flag already reads false while the resume runs.
        isPausedState = false
        super.onResume()
    }

    override fun onPause() {
        isPausedState = true
        super.onPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        fragment?.onPostResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        fragment?.onWindowFocusChanged(hasFocus)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = fragment
        // The fragment's mode handles back first. The activity's default runs only when neither
        // the mode nor the fragment's own handler takes it, and that default finishes the
        // activity.
        if (fragment != null && (fragment.handleModeBack() || fragment.onBackPressed())) {
            return
        }
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fragment?.onNewIntent(intent)
    }

    /** True until the first resume and after each pause. */
    fun isPaused(): Boolean = isPausedState

    fun isShowWhenLocked(): Boolean = isShowWhenLockedState

    /** Shows the activity over the lock screen and turns the screen on, for a ringing alarm. */
    fun showWhenLocked() {
        isShowWhenLockedState = true
        setLockFlags(true)
    }

    fun clearShowWhenLocked() {
        isShowWhenLockedState = false
        setLockFlags(false)
    }

    private fun setLockFlags(on: Boolean) {
        // API 27 has setShowWhenLocked and setTurnScreenOn; older versions use the window flags
        // instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(on)
            setTurnScreenOn(on)
            return
        }
        @Suppress("DEPRECATION")
        val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        if (on) window.addFlags(flags) else window.clearFlags(flags)
    }

    fun exit() {
        finish()
    }
}
