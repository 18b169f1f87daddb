// Stand-in for the app's GL surface view (surface.GlView, a GLSurfaceView): a plain android View
// that owns the renderer stand-in and passes its touches on as RsMotionEvents; draws nothing.
package surface

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidpixi.AndroidPixiRenderer
import rs.core.event.Signal
import rs.lib.mp.pixi.RsMotionEvent

class GlView(context: Context) : View(context) {
    val renderer = AndroidPixiRenderer()
    val onTouch = Signal<RsMotionEvent>()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        onTouch.dispatch(RsMotionEvent(event))
        return true
    }

    fun dispose() {
        renderer.dispose()
    }
}
