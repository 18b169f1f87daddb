/*
 * Base class for scripted season scenes, driving a startup sequence. start pauses ticking and, on
 * the main thread, selects a fixed location, then asks the subclass to run its swipe. The subclass
 * swipe normally calls loadLandscape, which selects the season and landscape, waits for loading to
 * finish, plays the transition and then calls back. That callback leads through a chain of
 * deferred passes to markStartTime, which records the start time and resumes ticking.
 */
package app.weather.scene

import app.preload.MainWindow
import geo.Location
import landscape.Landscape
import moment.MomentModel
import platform.Platform
import rs.core.event.EventListener
import rs.core.thread.Deferrer
import rs.core.thread.Threads
import script.TickingScript
import stage.StageView

abstract class SeasonScene(
    protected var controller: SceneController,
) : TickingScript() {
    protected var swipeId = "daySwipe"
    protected var startTime = 0f

    protected abstract fun runSwipe(callback: () -> Unit)
    protected abstract fun applySeasonLocation()

    protected open fun onActivated() {
    }

    fun getWindow(): MainWindow {
        return controller.win
    }

    fun getWeatherModel(): MomentModel {
        return getWindow().getModel().getMomentModel()
    }

    fun getStageView(): StageView {
        return getWindow().getView().getStageView()
    }

    fun getLandscape(): Landscape {
        return getStageView().getLandscape()
    }

    protected fun loadLandscape(landscapeId: String, seasonId: String, swipeId: String?, callback: (() -> Unit)?) {

        // A null swipeId keeps the previous transition name.
        if (swipeId != null) this.swipeId = swipeId

        getWeatherModel().season.select(seasonId)
        val landscape = controller.win.selectLandscape(landscapeId, true)

        // A null selection result skips waiting on onFinishSignal; otherwise loading continues
        // once, after that signal fires.
        if (landscape == null) {
            loadWhenReady(callback)
        } else {
            landscape.onFinishSignal.once { loadWhenReady(callback) }
        }
    }

    private fun loadWhenReady(callback: (() -> Unit)?) {
        val blendingTaskHolder = getStageView().getAnimator()
        val blendingTask = blendingTaskHolder.getTask()
        blendingTask.update()

        if (getLandscape().isLoading()) {
            // The listener removes itself before showing the landscape, so it runs only for the
            // first load completion.
            getLandscape().onLoadFinish.add(object : EventListener<Any?>() {
                override fun onEvent(value: Any?) {
                    getLandscape().onLoadFinish.remove(this)
                    showLandscape(callback)
                }
            })
            return
        }

        showLandscape(callback)
    }

    private fun showLandscape(callback: (() -> Unit)?) {
        controller.win.getView().getStageView().getLandscape().playTransition(swipeId)
        onActivated()
        callback?.invoke()
    }

    override fun start() {
        super.start()
        // Ticking stays off until markStartTime, so onTick logic in subclasses waits for the whole
        // setup.
        setRunning(false)
        val location = getWindow().getModel().getMomentModel().location
        Platform.mainThread().post {
            scheduleDelayedRefresh(location)
        }
    }

    private fun scheduleDelayedRefresh(location: Location) {
        location.select("2640729") {
            startSwipe()
        }
        // Runs right after the selection request, without waiting for its completion callback.
        applySeasonLocation()
    }

    private fun startSwipe() {
        runSwipe {
            scheduleSetup()
        }
    }

    // Waits several deferred passes before the start time is taken and the scene runs.
    private fun scheduleSetup() {
        // markStartTime runs as the fifth nested deferred callback. Only this method and
        // deferStage1 invalidate the deferrer before deferring.
        val deferrer = checkNotNull(Threads.current()).getDeferrer()
        deferrer.invalidate()
        deferrer.defer {
            deferStage1(deferrer)
        }
    }

    private fun deferStage1(deferrer: Deferrer) {
        deferrer.invalidate()
        deferrer.defer { deferStage2(deferrer) }
    }

    private fun deferStage2(deferrer: Deferrer) {
        deferrer.defer { deferStage3(deferrer) }
    }

    private fun deferStage3(deferrer: Deferrer) {
        deferrer.defer { deferStage4(deferrer) }
    }

    private fun deferStage4(deferrer: Deferrer) {
        deferrer.defer {
            markStartTime()
        }
    }

    private fun markStartTime() {
        startTime = System.currentTimeMillis().toFloat()
        setRunning(true)
    }
}
