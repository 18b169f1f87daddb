package app.preload

import rs.core.task.Task
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.YoModel

/**
 * The main window's preload: its stage is drawn by the window's GL view, and a first launch with
 * no home looks for the device's location when the platform can give it.
 */
class YoWindowPreloadTask(win: MainWindow) : WindowPreloadTask(win) {

    init {
        // The window's landscapes show the weather of its moment model.
        val momentModel = win.model.getMomentModel()
        setContextCallback { context -> momentModel.onChange.add { context.showWeather(momentModel.shownWeather()) } }
    }

    override fun createAppStage(window: String): Stage {
        val stage = Stage(this.window.getScreen().getRenderer())
        stage.name = window
        return stage
    }

    override fun createFallbackLocationTask(): Task? {
        val locationManager = YoModel.locationManager
        if (!locationManager.isGeoLocationAvailable || locationManager.isGeoLocationDenied) {
            return null
        }
        return createGeoLocationTask()
    }

    /** A launch that a native window (a permission prompt, say) interrupted is not reported as stuck. */
    fun skipStuckTimer() {
        setStuckTimerSkipped(true)
        launchStuckTimer.stop()
    }
}
