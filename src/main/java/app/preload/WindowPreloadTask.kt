/*
 * Drives app startup as a task group: loading the model, resolving a location, building the GL
 * stage with its wait screen, loading UI atlases and sound, and loading the landscape. Two paths
 * meet here in either order. loadLocation (UI thread) records locationId and landscapeId and
 * creates mainLoadLandscapeTask, and startLocationFlow builds the stage and glPreloadTask.
 * Whichever runs second triggers onLocationKnown, through the locationRequested flag or the
 * isGlReady check, and firstLocationHandled makes sure it acts once. onLocationKnown selects the
 * location on the window model, then starts the landscape load inside glPreloadTask.
 * LandscapeLoadListener later marks mainLoadLandscapeTask done on the UI thread.
 */
package app.preload

import landscape.LandscapeContext
import device.DeviceInfo
import landscape.Landscape
import landscape.LandscapeLoadTask
import landscape.LandscapeTaskFactory
import layout.StageLayout
import location.GeoLocationRequestTask
import location.GeoLocator
import location.LocationInfo
import location.LocationInfoLoadRequest
import location.LocationInfoLoadTask
import location.LocationInfoCollection
import debug.DebugFlags
import platform.StageJob
import rs.core.thread.Threads
import reporting.Analytics
import reporting.CrashReporter
import rs.core.RsError
import rs.core.event.EventListener
import rs.core.info
import rs.core.severe
import rs.core.task.ModelLoadTaskWrapper
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.TaskGroup
import rs.core.task.WaitTask
import rs.lib.mp.pixi.TextStyles
import rs.lib.mp.pixi.TutorialLoadTask
import rs.lib.mp.pixi.Stage
import startup.Startup
import common.Clock
import time.LaunchStuckTimer
import ui.KeeperHandler
import ui.UiLoadTask
import value.Values
import waitscreen.WaitScreenController
import yo.core.options.LaunchOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

/**
 * Subclasses supply the stage and the fallback location task, and may react to onLocationReady
 * after the model has loaded.
 */
abstract class WindowPreloadTask(win: MainWindow) : TaskGroup() {

    val window: MainWindow

    /**
     * Created in doInit, so it must not be touched before the group is initialised; when it fires,
     * a "Launch stuck" exception goes to the crash reporter unless the device or a debug flag
     * suppresses it.
     */
    lateinit var launchStuckTimer: LaunchStuckTimer

    /**
     * When true, startWindow leaves the stuck timer alone instead of resetting and restarting it.
     */
    private var stuckTimerSkipped: Boolean = false

    /**
     * Tasks for preloading GL stuff
     */
    private lateinit var glPreloadTask: TaskGroup

    /**
     * Loads texture atlases
     */
    lateinit var uiAtlasTask: UiLoadTask

    /**
     * Keeps glPreloadTask running until finishLocationSelection has added the landscape loader,
     * because loadLandscapeTask checks that the group is still running.
     */
    private lateinit var glWaitLocationSelection: WaitTask

    /**
     * Current landscape load task
     */
    private var landscapeLoader: LandscapeLoadTask? = null

    lateinit var locationId: String

    /**
     * Set by loadLocation so that startLocationFlow, if it runs later, knows a location is already
     * waiting and calls onLocationKnown itself.
     */
    private var locationRequested = false

    lateinit var landscapeId: String

    lateinit var landscapeContext: LandscapeContext

    /**
     * Guards onLocationKnown against a second run; a repeat call is reported to the crash reporter
     * and otherwise ignored.
     */
    private var firstLocationHandled = false

    /**
     * Completes when the landscape load finishes.
     */
    protected lateinit var mainLoadLandscapeTask: WaitTask

    /**
     * Receives the LandscapeContext as soon as startLocationFlow builds it, so it only has effect
     * if set before that call.
     */
    private var contextCallback: ((LandscapeContext) -> Unit)? = null

    /**
     * Starts the window UI after the atlas task ends, but only if the atlas load succeeded and the
     * preload group has not already finished.
     */
    private val uiLoadFinishListener = object : Task.OnFinishListener {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (this@WindowPreloadTask.isFinished || task.isCancelled || task.error != null) {
                info("glOnUiLoadFinish() skipped")
                return
            }
            this@WindowPreloadTask.startWindowUi()
        }
    }

    /**
     * Handles the info load started by selectLocation and unsubscribes itself so it runs once. If
     * the load fails or is cancelled, it falls back to the currently selected location id. If it
     * succeeds, the loaded info's id becomes the selected location.
     */
    private val locationInfoListener: EventListener<TaskEvent> = object : EventListener<TaskEvent>() {
        override fun onEvent(value: TaskEvent) {
            val task = value.task as LocationInfoLoadTask
            val locationManager = YoModel.locationManager
            task.onFinishSignal.remove(this)
            if (task.isCancelled || task.error != null) {
                val locationId: String = locationManager.selectedLocationId
                this@WindowPreloadTask.loadLocation(locationId)
                return
            }
            val info: LocationInfo = checkNotNull(task.locationInfo)
            val selectedLocationId: String = info.id
            locationManager.selectedLocationId = selectedLocationId
            this@WindowPreloadTask.loadLocation(selectedLocationId)
        }
    }

    /**
     * Cancels any other pending locator requests first. A cancelled task ends here; otherwise
     * geolocation is enabled unless denied, and the result, possibly null, goes to
     * onFirstLocationKnown.
     */
    private val geoLocationListener: EventListener<TaskEvent> = object : EventListener<TaskEvent>() {
        override fun onEvent(value: TaskEvent) {
            val locationManager = YoModel.locationManager
            locationManager.geoLocator.cancelPending()
            val task = value.task as GeoLocationRequestTask
            if (task.isCancelled) {
                return
            }
            info(
                "onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable="
                    + locationManager.isGeoLocationAvailable + ", locationManager.fixedHome="
                    + locationManager.fixedHome + ", locationInfo..." + "\n" + task.locationInfo
            )
            locationManager.setGeoLocationEnabled(locationManager.isGeoLocationDenied.not())
            locationManager.notifyChanged()
            this@WindowPreloadTask.onFirstLocationKnown(task.locationInfo)
        }
    }

    init {
        this.window = win
    }

    protected abstract fun createAppStage(window: String): Stage

    /**
     * Atlas and font scales both come from the current text style, and the tutorial load runs as a
     * child of the atlas task. Its result is copied to the window only on success.
     */
    private fun createUiAtlasTask(): UiLoadTask {
        val renderer = window.stage.renderer
        val task = UiLoadTask(
            renderer,
            StageLayout.atlasScale(TextStyles.current()),
            StageLayout.fontScale(TextStyles.current())
        )
        task.setName("App.uiLoadTask")
        val tutorialTask = TutorialLoadTask(renderer, "ui/tutorial", 2)
        tutorialTask.onFinishCallbackFun = { it ->
            if (tutorialTask.isSuccess) {
                window.tutorialResult = tutorialTask.result
            }
        }
        task.add(tutorialTask)
        return task
    }

    /**
     * Runs when the model load wrapper finishes; the location is resolved before subclasses get
     * onLocationReady.
     */
    private fun onModelLoaded() {
        checkLocationInfo()
        onLocationReady()
    }

    /**
     * The stage must exist before the LandscapeContext, which takes the root's renderer. The
     * wait-location task is started at once so glPreloadTask cannot complete before a landscape
     * loader is added to it.
     */
    fun startLocationFlow() {
        window.setGlStarted(true)
        window.stage = createAppStage(window.stageId)
        val stage = window.stage
        val root = stage.root
        root.setName("App stage")
        root.setBackgroundColor(0x117EB1)
        val uiTask = createUiAtlasTask()
        this.uiAtlasTask = uiTask
        this.landscapeContext = LandscapeContext(window.stage.root.getRenderer(), window.model.moment, window.landscapeMode)
        val context = landscapeContext
        context.setUiLoadTask(uiTask)
        context.eggHuntModel = EggHuntModel(EggHuntOptions.jsonString)
        contextCallback?.invoke(context)
        Startup.init()
        val waitScreenController = WaitScreenController(stage.renderer)
        waitScreenController.tag = "WaitScreenController.App"
        stage.waitScreenController = waitScreenController
        val waitScreen = waitScreenController.screen
        waitScreen.setMode(window.waitScreenMode)
        root.addChild(waitScreen)
        waitScreen.setVisible(true)
        waitScreenController.start()
        glPreloadTask = TaskGroup()
        glPreloadTask.setName("glPreloadTask")
        val soundLoadTask = root.soundManager.createLoadTask()
        glPreloadTask.add(soundLoadTask)
        uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(uiAtlasTask)
        val glWaitLocationSelection = WaitTask()
        this.glWaitLocationSelection = glWaitLocationSelection
        glWaitLocationSelection.setName("glLocationSelectedTask")
        glPreloadTask.add(glWaitLocationSelection)
        glWaitLocationSelection.start()
        add(glPreloadTask)
        // loadLocation already ran before the stage existed, so its pending onLocationKnown is
        // delivered here.
        if (locationRequested) {
            onLocationKnown()
        }
    }

    /**
     * Returns early if the whole preload is already finished, and the selection callback checks
     * this again before continuing.
     */
    private fun onLocationKnown() {
        if (isFinished) {
            return
        }
        if (firstLocationHandled) {
            CrashReporter.recordException(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        firstLocationHandled = true
        val stage = window.stage
        val waitScreen = stage.waitScreenController.screen
        val page = waitScreen.page
        // The page is null until startWindowUi creates it; in that case startWindowUi sets the
        // location id on the page it makes.
        page?.setLocationId(locationId)
        val location = window.model.location
        location.select(locationId) {
            if (!this.isFinished) {
                finishLocationSelection()
            }
        }
    }

    private fun finishLocationSelection() {
        val model = window.model
        val location = model.location
        // Selection must have produced LocationInfo; otherwise the landscape cannot be chosen and
        // the ids are reported in the exception.
        if (location.info == null) {
            throw RuntimeException("LocationInfo is null, locationId=" + model.location.id + ", resolvedLocationId=" + model.location.resolvedId)
        }
        val role = window.role
        val ready = landscapeContext.options.flags.has(4) && landscapeContext.isReady()
        // Egg hunt is enabled only if the options flag is set and the context is ready, the role
        // is neither 2 nor 3, and neither debug flag disables or hides it.
        landscapeContext.eggHuntModel.setEnabled(ready && (role != 3) && (role != 2) && !DebugFlags.disableEggHunt && !DebugFlags.hideEggHunt)
        // A native landscape id that the context's collection does not contain is swapped for the
        // manager's default.
        if (NativeLandscapeIds.isNative(landscapeId) && landscapeContext.landscapes().find(landscapeId) == null) {
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
        }
        // wasRequested is false here, so landscapeLoaded stays false even when this load succeeds.
        loadLandscapeTask(landscapeId, false)
        // Marked done only after the loader is in glPreloadTask, so the group still has running
        // work.
        glWaitLocationSelection.done()
    }

    private fun startWindowUi() {
        val stage: Stage = window.stage
        val waitScreen = stage.waitScreenController.screen
        if (uiAtlasTask.isCancelled) {
            return
        }
        val fonts = uiAtlasTask.fonts
        val root = stage.root
        root.setFonts(fonts)
        val landscapeKeeperController = root.keeperController
        landscapeKeeperController.setHandler(KeeperHandler(landscapeKeeperController))
        val page = waitScreen.createPage()
        // loadLocation may not have run yet, and reading an unset lateinit property would throw.
        if (this::locationId.isInitialized) {
            page.setLocationId(locationId)
        }
        waitScreen.setPage(page)
        val uiThread = checkNotNull(Threads.findUiThread())
        uiThread.scheduler.flush()
        root.setBackgroundColor(0)
        // The UI start waits for the renderer to run the queued job and then hops to the UI
        // thread; it starts only if the UI is not already ready.
        stage.renderer.queueJob(object : StageJob() {
            override fun run() {
                Threads.getUiThread().submit {
                    if (!window.isUiReady()) {
                        window.ui.start()
                    }
                }
            }
        })
    }

    /**
     * Sets the location and resolves its landscape.
     */
    protected fun loadLocation(locationId: String) {
        // Must be called on the UI thread; checkThread enforces this.
        val uiThread = Threads.getUiThread()
        uiThread.checkThread()

        this.locationId = locationId
        val lastLaunchTime = LaunchOptions.getLastLaunchTime()
        // If a previous launch time is recorded and more than 120000 ms have passed (e.g. 180000
        // ms ago), the passed id becomes the fixed location and "#home" is used instead.
        if (lastLaunchTime != 0L && Clock.now() - lastLaunchTime > 2 * 60 * 1000L) {
            this.locationId = "#home"
            val model = YoModel
            model.locationManager.setFixedLocationId(locationId, true)
            model.locationManager.save()
        }

        locationRequested = true
        // Each call makes a fresh watcher that LandscapeLoadListener later completes; it is
        // started now so the group waits for it.
        mainLoadLandscapeTask = WaitTask()
        mainLoadLandscapeTask.setName("Load Landscape watcher")
        mainLoadLandscapeTask.setRestartAllowed(true)
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()
        val model = YoModel
        val manager = model.landscapeManager
        val defaultLandscapeId = manager.findLandscapeIdForLocationId(locationId)
        // A "#random" mapping first advances the random controller so that the resolve step picks
        // the current random landscape.
        if (defaultLandscapeId == "#random") {
            manager.randomController.seeCurrent()
        }
        landscapeId = manager.resolveLandscapeId(defaultLandscapeId)
        // When GL is not ready yet, startLocationFlow picks this up later through
        // locationRequested.
        if (window.isGlReady()) {
            window.glThread.post { if (!this.isFinished) onLocationKnown() }
        }
    }

    /**
     * Bridges a landscape load back to the preload group and owns the load task, disposing it
     * after reading its state.
     */
    class LandscapeLoadListener(
        private val loadTask: LandscapeLoadTask,
        private val preloadTask: WindowPreloadTask,
        private val wasRequested: Boolean,
        private val landscapeIdValue: String
    ) : Task.OnFinishListener {

        override fun onFinish(event: TaskEvent) {
            val error: RsError? = loadTask.error
            if (error != null) {
                severe(landscapeIdValue + ", Landscape load error: " + error.description)
            }
            // True only when the load was explicitly requested and succeeded.
            preloadTask.landscapeContext.landscapeLoaded = wasRequested && loadTask.isSuccess
            // Completion is posted to the UI thread, where mainLoadLandscapeTask is owned.
            Threads.getUiThread().post { completeMainLoad(preloadTask) }
            loadTask.dispose()
        }

        companion object {
            private fun completeMainLoad(owner: WindowPreloadTask) {
                if (owner.isFinished) {
                    return
                }

                // A cancelled watcher is left alone; otherwise done lets the preload group finish.
                if (!owner.mainLoadLandscapeTask.isCancelled) {
                    owner.mainLoadLandscapeTask.done()
                }
            }
        }
    } // LandscapeLoadListener

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        info("PreloadTask.doFinish()")
        // The stuck timer exists only after doInit, so it is stopped only if the group actually
        // started.
        if (isStarted) {
            launchStuckTimer.stop()
        }
        window.onPreloadFinish()
    }

    fun startWindow() {
        info("PreloadTask.windowStart()")
        if (!stuckTimerSkipped) {
            launchStuckTimer.reset()
            launchStuckTimer.start()
        }
    }

    fun stopWindow() {
        info("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    protected open fun onLocationReady() {
    }

    override fun doInit() {
        super.doInit()
        info("YoWindowPreloadTask.doInit(), role=" + window.role)
        // Timeout is 25000 ms with the debug flag, otherwise 60000 ms.
        val maxTime: Long = if (DebugFlags.shortLaunchTimeout) (25 * 1000).toLong() else (60 * 1000).toLong()
        val timer: LaunchStuckTimer = LaunchStuckTimer(maxTime, 1)
        timer.signal.add(object : EventListener<LaunchStuckTimer>() {
            override fun onEvent(value: LaunchStuckTimer) {
                val preloadTask = this@WindowPreloadTask
                val finished = preloadTask.isFinished
                info("YoWindowPreloadTask=" + preloadTask + ", .isFinshed=" + finished)
                timer.signal.remove(this)
                val model = DeviceInfo.getModel()
                val name = DeviceInfo.getName()
                // Reports are skipped for these device model and name values and when the debug
                // flag is set.
                if ("TrendMicro" == model || "vivo X9" == name || DebugFlags.noLaunchStuckReport) return
                val crashReporter = CrashReporter
                crashReporter.setBoolean("preloadTask.isFinished", preloadTask.isFinished)
                crashReporter.setBoolean("preloadTask.isCancelled", preloadTask.isCancelled)
                val error = preloadTask.error
                crashReporter.setString("preloadTask.error", error?.toString())
                crashReporter.recordException(IllegalStateException("Launch stuck"))
            }
        })

        // The timer object is still stored when checks are disabled, so later stop and reset calls
        // stay valid.
        if (!window.isLaunchStuckCheckDisabled()) {
            timer.start()
        }
        this.launchStuckTimer = timer
        val loadModelTask = YoModel.loadTask
        val wrappedLoadModelTask = ModelLoadTaskWrapper(loadModelTask)
        // Model loading is the group's first child; location resolution starts only from its
        // finish callback.
        wrappedLoadModelTask.setOnFinishCallbackFun { it -> onModelLoaded() }
        add(wrappedLoadModelTask)
    }

    override fun doStart() {
        super.doStart()
        if (MainWindow.LOG_PROCESS) {
            info("Window.preload(), role=" + window.role)
        }
        // A second start is reported and skipped, but the window keeps its started flag.
        if (window.isPreloadStarted()) {
            CrashReporter.recordException(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        window.setPreloadStarted(true)
    }

    /**
     * The locator is reset and the cache bypassed, so a fresh fix is requested. Timeout is 5000
     * ms, or 20000 ms for role 3.
     */
    protected fun createGeoLocationTask(): Task {
        val locationManager = YoModel.locationManager
        val locator: GeoLocator = locationManager.geoLocator
        locator.reset()
        val task = GeoLocationRequestTask(locator)
        task.ignoreCache = true
        task.onFinishSignal.add(geoLocationListener)
        task.timeoutMs = 5000L
        if (window.role == 3) {
            task.timeoutMs = 20000L
        }
        return task
    }

    /**
     * Restarts the stuck timer if it is not running, stores and saves the detected info, logs
     * analytics, then continues as if "#home" were selected.
     */
    fun onFirstLocationKnown(locationInfo: LocationInfo?) {
        if (isFinished) {
            return
        }

        if (!launchStuckTimer.isRunning() && !window.isLaunchStuckCheckDisabled()) {
            info("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.reset()
            launchStuckTimer.start()
        }

        val model = YoModel
        val locationManager = model.locationManager
        info("onFirstLocationKnown(), " + (if (locationInfo == null) "info=null" else "location: " + locationInfo.title + ", id=" + locationInfo.id))
        locationManager.setLocationInfo(locationInfo)
        locationManager.save()
        val analytics = Analytics
        analytics.logEvent("on_first_location_known", null)
        // Detection counts as found when a fixed home exists after the info has been stored.
        val autoDetectLocationResult = locationManager.fixedHome != null
        analytics.logEvent(if (autoDetectLocationResult) "geo_location_found" else "geo_location_not_found", null)
        val map = HashMap<String, Any?>()
        map["found"] = Values.of(autoDetectLocationResult)
        analytics.logEvent("geo_location_result", map)
        val params = HashMap<String, Any?>()
        params["result"] = Values.of(locationManager.isGeoLocationEnabled)
        analytics.logEvent("geo_location_enabled", params)
        loadLocation("#home")
    }

    protected abstract fun createFallbackLocationTask(): Task?

    private fun checkLocationInfo() {
        val model = YoModel
        val locationManager = model.locationManager
        val launchParams = window.launchParams
        if (launchParams != null) {
            val locationId = launchParams.locationId
            if (locationId != null) {
                this.selectLocation(locationId)
                return
            }
        }

        if (window.role == 2) {
            locationManager.setFixedLocationId("#home", true)
        }
        val selectedLocationId = locationManager.selectedLocationId
        val homeSelected = "#home" == selectedLocationId
        if (homeSelected && locationManager.fixedHome == null) {
            onFirstLocationMissing()
            return
        }
        loadLocation(selectedLocationId)
    }

    /**
     * If there is no IP location and no fixed home, an IP lookup is requested, and for role 3 a
     * still-running lookup becomes a child so the preload waits for it. Without a subclass
     * fallback task, the flow continues at once with null info.
     */
    protected fun onFirstLocationMissing() {
        val model = YoModel
        val locationManager = model.locationManager
        info("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.ipLocationInfo)
        if (locationManager.ipLocationInfo == null && !locationManager.isFixedHomeSet()) {
            val geoLocationTask: Task = locationManager.requestIpLocationInfo()
            if (window.role == 3) {
                if (geoLocationTask.isRunning) {
                    add(geoLocationTask, true)
                }
            }
        }

        val fallbackLocationTask: Task? = createFallbackLocationTask()
        if (fallbackLocationTask == null) {
            onFirstLocationKnown(null)
            return
        }
        add(fallbackLocationTask, true)
    }

    /**
     * The id must resolve through the location manager, or this throws. It is saved as the fixed
     * location, marked as home only for "#home".
     */
    private fun selectLocation(id: String) {
        val model = YoModel
        val locationManager = model.locationManager
        val locationId = locationManager.findLocationId(id)
        if (locationId == null) {
            throw IllegalStateException("Required value was null.")
        }
        locationManager.setFixedLocationId(id, "#home" == id)
        locationManager.save()
        var info: LocationInfo? = LocationInfoCollection.find(locationId)
        // Cached info lets loading go ahead at once; otherwise the info is fetched first and
        // locationInfoListener continues the flow.
        if (info != null) {
            loadLocation(id)
            return
        }
        val request = LocationInfoLoadRequest(locationId)
        request.source = "app"
        val locationInfoLoadTask = LocationInfoLoadTask(request)
        locationInfoLoadTask.onFinishSignal.subscribe(locationInfoListener)
        add(locationInfoLoadTask, true)
    }

    fun getLandscape(): Landscape? {
        // Throws until loadLandscapeTask has created a loader.
        val task = checkNotNull(landscapeLoader)
        return task.getLandscape()
    }

    fun setContextCallback(value: ((LandscapeContext) -> Unit)?) {
        this.contextCallback = value
    }

    protected fun setStuckTimerSkipped(value: Boolean) {
        this.stuckTimerSkipped = value
    }

    /**
     * Starts landscape loading task.
     */
    fun loadLandscapeTask(landscapeId: String, wasRequested: Boolean) {
        // Must run on the GL thread. Each call replaces the current loader, and glPreloadTask must
        // still be running to accept the new child.
        window.glThread.checkThread()
        val landscapeLoader = LandscapeTaskFactory.create(this.landscapeContext, landscapeId)
        val listener = LandscapeLoadListener(landscapeLoader, this, wasRequested, landscapeId)
        landscapeLoader.onFinishCallback = listener
        this.landscapeLoader = landscapeLoader
        check(glPreloadTask.isRunning)
        glPreloadTask.add(landscapeLoader, true)
    }
} // WindowPreloadTask
