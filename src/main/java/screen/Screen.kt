package screen

import android.view.MotionEvent
import app.preload.MainWindow
import app.preload.WindowPreloadTask
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RsMotionEvent

/** A window's drawing surface: its renderer and frame loop, the scene controller and landscape loader. */
abstract class Screen(val win: MainWindow, val clientItem: String) {
    private val mainController = MainController(win)
    private val landscapeLoader = LandscapeLoader(win)
    private val loop by lazy { MainLoop(getRenderer()) }
    private val screenContext = ScreenContext(win, clientItem)

    abstract fun getRenderer(): PixiRenderer

    open fun onPreload(preloadTask: WindowPreloadTask) {}

    protected open fun onDispose() {}

    fun dispose() {
        mainController.dispose()
        onDispose()
    }

    /** A touch on the surface: a press goes to the stage's pointer listeners. */
    fun onMotionEvent(e: RsMotionEvent) {
        if (win.isGlReady() && e.action == MotionEvent.ACTION_DOWN) {
            win.stage.onPointerDown.dispatch(e)
        }
    }

    fun getMainLoop(): MainLoop = loop
    fun getScreenContext(): ScreenContext = screenContext
    fun getMainController(): MainController = mainController
    fun getLandscapeLoader(): LandscapeLoader = landscapeLoader
}

/** The renderer's frame loop. */
class MainLoop(private val renderer: PixiRenderer) {
    fun stop() = renderer.stop()

    /** The frame task: the renderer, whose ticker times the frames. */
    fun getTask(): PixiRenderer = renderer
}

/** What a screen draws for: its window and the client item it was made for. */
class ScreenContext(val win: MainWindow, val clientItem: String)
