package stage

import app.preload.MainWindow
import landscape.Landscape
import screen.MainLoop

/** A window's views; the stage view shows its scene. */
class WindowView(win: MainWindow) {
    private val stageView = StageView(win)

    fun getStageView(): StageView = stageView
}

/** The view of a window's stage: the landscape shown, and the frame loop that animates it. */
class StageView(private val win: MainWindow) {
    fun getLandscape(): Landscape = win.getScreen().getMainController().getLandscapeView().landscape

    fun getAnimator(): MainLoop = win.getScreen().getMainLoop()

    /** Lays the landscape out again at the stage's size. */
    fun refresh() {
        getLandscape().layout(win.stage.width, win.stage.height)
    }
}
