package splash

import android.view.View
import rs.core.event.Signal

/** Fades the splash out; [onFinish] fires at the end. */
class SplashFadeAnimation(private val view: View) {
    val onFinish = Signal<Unit>()

    fun start() {
        view.animate().alpha(0f).setDuration(300).withEndAction { onFinish.dispatch() }
    }
}
