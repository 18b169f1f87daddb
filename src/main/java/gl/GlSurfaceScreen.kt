/*
 * Wraps a GL view as a screen. Touches on the view go to the screen's motion handling, drawing
 * goes through the view's renderer, and disposal stops the main loop before it releases the view.
 */
package gl

import androidpixi.AndroidPixiRenderer
import app.preload.WindowPreloadTask
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RsMotionEvent
import screen.Screen
import surface.GlView
import app.preload.MainWindow

class GlSurfaceScreen(window: MainWindow, val glSurfaceView: GlView, clientItem: String) : Screen(window, clientItem) {

    init {
        glSurfaceView.onTouch.add(::handleTouchEvent)
    }

    private fun handleTouchEvent(event: RsMotionEvent?) {
        onMotionEvent(event as RsMotionEvent)
    }

    override fun onPreload(preloadTask: WindowPreloadTask) {
    }

    /**
     * Stops the main loop only while the Android renderer is running, then removes the touch
     * listener before it disposes the view.
     */
    override fun onDispose() {
        if (getAndroidRenderer().isRunning()) {
            getMainLoop().stop()
        }
        glSurfaceView.onTouch.remove(::handleTouchEvent)
        glSurfaceView.dispose()
    }

    override fun getRenderer(): PixiRenderer = glSurfaceView.renderer

    fun getAndroidRenderer() = getRenderer() as AndroidPixiRenderer

    fun getContext() = getScreenContext()

    fun getGlView() = glSurfaceView
}
