package app.preload

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.main.MainActivityInput
import app.weather.scene.SceneController
import common.Clock
import debug.DebugFlags
import gl.GlSurfaceScreen
import guide.AndroidGuideController
import guide.GuideController
import java.io.File
import java.nio.file.Files
import landscape.LandscapeLoadTask
import landscape.LandscapeTaskFactory
import location.LocationInfoCollection
import rs.core.RsError
import rs.core.event.Signal
import rs.core.task.Task
import rs.core.thread.RsThread
import rs.core.thread.Threads
import rs.lib.mp.pixi.Stage
import stage.WindowView
import surface.GlView
import window.LandscapeWizard
import yo.core.options.LaunchOptions
import yo.lib.mp.model.YoModel

/**
 * The app's main window: the GL screen and its thread, the window model, the boot preload
 * ([YoWindowPreloadTask]) and the window-side controllers the fragment drives.
 */
class MainWindow(val fragment: Fragment, val rootView: View) {
    /** Once, on the main thread, when the preload has finished: the splash may go. */
    val onPreReady = Signal<Unit>()

    /** Once, on the main thread, right after [onPreReady], with the window UI started. */
    val onReady = Signal<Unit>()

    /** The fragment asks for the landscape organizer, or for the landscape storage folder. */
    val onLandscapeOrganizerRequest = Signal<Unit>()
    val onLandscapeStorageRequest = Signal<Unit>()

    var input: MainActivityInput? = null

    /** What the window was launched with; the preload opens its location id. */
    val launchParams: MainActivityInput? get() = input

    @get:JvmName("model")
    val model = WindowModel()
    fun getModel(): WindowModel = model

    /** The GL thread: the renderer stand-in draws from the main looper, so it runs there too. */
    @get:JvmName("glThread")
    val glThread = RsThread(Looper.getMainLooper())
    fun getGlThread(): RsThread = glThread

    lateinit var stage: Stage
    val stageId = "App"

    /** The tutorial sprites, once loaded. */
    var tutorialResult: Any? = null

    /** The preload treats roles 2 (always at home) and 3 (waits for the IP lookup) apart; 1 is the app. */
    var role = 1
    val landscapeMode = "app"
    val waitScreenMode = "app"

    val ui = WindowUi()

    private val view = WindowView(this)
    fun getView(): WindowView = view

    private var container: ViewGroup? = null
    private var screen: GlSurfaceScreen? = null
    private var loadTask: YoWindowPreloadTask? = null
    private var glStarted = false
    private var preloadStarted = false
    private var isReady = false
    private var isPaused = false
    private var childWindowCount = 0
    private var isDisposed = false

    private val editLandscapeController = EditLandscapeController()
    private val displayModeController = DisplayModeController()
    private val onboarding = Onboarding()
    private val showcaseController = DebugModeController { DebugFlags.isShowcase = false }
    private val immersiveController = DebugModeController { DebugFlags.isImmersive = false }

    fun setContainer(container: ViewGroup) {
        this.container = container
    }

    /** The fragment reads the intents itself (time, location); the window takes nothing from them. */
    fun onIntent(intent: Intent) {}

    /** Puts the GL view into the container and creates the preload; the caller starts it. */
    fun start() {
        val glView = GlView(rootView.context)
        container?.addView(glView)
        val screen = GlSurfaceScreen(this, glView, "main")
        this.screen = screen
        val task = YoWindowPreloadTask(this)
        loadTask = task
        screen.onPreload(task)
        // The stand-in surface exists at once: the location flow starts on the GL thread.
        glThread.post { if (!isDisposed) task.startLocationFlow() }
    }

    fun getLoadTask(): Task? = loadTask

    fun getPreloadTask(): YoWindowPreloadTask = checkNotNull(loadTask)

    fun getScreen(): GlSurfaceScreen = checkNotNull(screen) { "MainWindow.start() not called" }

    fun getAndroidContext(): Context = rootView.context

    fun isGlReady(): Boolean = glStarted

    fun setGlStarted(value: Boolean) {
        glStarted = value
    }

    fun isPreloadStarted(): Boolean = preloadStarted

    fun setPreloadStarted(value: Boolean) {
        preloadStarted = value
    }

    fun isUiReady(): Boolean = ui.isStarted

    fun isReady(): Boolean = isReady

    /** Debug runs may sit in a debugger during launch, so they never report a stuck launch. */
    fun isLaunchStuckCheckDisabled(): Boolean = DebugFlags.isDebug

    /** The preload has finished: the landscape goes up, then pre-ready, the window UI and ready. */
    fun onPreloadFinish() {
        Threads.getUiThread().post {
            if (isDisposed || isReady) return@post
            isReady = true
            LaunchOptions.setLastLaunchTime(Clock.now())
            val preload = getPreloadTask()
            val landscape = preload.getLandscape()
            if (landscape != null) {
                getScreen().getMainController().setLandscape(landscape, preload.landscapeId)
            }
            onPreReady.dispatch()
            if (!ui.isStarted) {
                ui.start()
            }
            onReady.dispatch()
            if (DebugFlags.promoScene) SceneController(this).update()
        }
    }

    /** Opens [locationId] (unless shown, or [force]) with the landscape chosen for it. */
    fun selectLocation(locationId: String, force: Boolean) {
        val location = model.location
        if (!force && location.id == locationId) return
        location.select(locationId) {
            val manager = YoModel.landscapeManager
            selectLandscape(manager.resolveLandscapeId(manager.findLandscapeIdForLocationId(locationId)), false)
        }
    }

    /** Shows [landscapeId]; source "location" also makes it the current location's landscape. */
    fun selectLandscape(landscapeId: String, source: String) {
        if (source == "location") {
            setLocationLandscapeId(landscapeId)
        }
        selectLandscape(landscapeId, false)
    }

    /** Loads [landscapeId] into the window; null when it is already shown and not [force]d. */
    fun selectLandscape(landscapeId: String, force: Boolean): Task? {
        val screen = getScreen()
        if (!force && screen.getMainController().landscapeId == landscapeId) return null
        val task = LandscapeTaskFactory.create(getPreloadTask().landscapeContext, landscapeId)
        screen.getLandscapeLoader().load(task, false)
        return task
    }

    fun setLocationLandscapeId(landscapeId: String) {
        val info = checkNotNull(model.location.info)
        info.setLandscapeId(landscapeId)
        info.apply()
        LocationInfoCollection.apply()
    }

    fun openLandscapeOrganizer() {
        onLandscapeOrganizerRequest.dispatch()
    }

    fun requestLandscapeStorage() {
        onLandscapeStorageRequest.dispatch()
    }

    fun getEditLandscapeController(): EditLandscapeController = editLandscapeController
    fun getDisplayModeController(): DisplayModeController = displayModeController
    fun getOnboarding(): Onboarding = onboarding
    fun getShowcaseController(): DebugModeController = showcaseController
    fun getImmersiveController(): DebugModeController = immersiveController
    private val guideController = AndroidGuideController(this)
    fun getGuideController(): GuideController = guideController

    /** Options or location data changed: the model reads them again on the GL thread. */
    fun invalidate() {
        glThread.post { if (!isDisposed) model.invalidate() }
    }

    fun handleActivityEvent() {
        invalidate()
    }

    /** The window UI keeps clear of the system bars. */
    fun setSystemInsets(top: Int, bottom: Int) {
        glThread.post { screen?.takeIf { !isDisposed }?.getMainController()?.setInsets(top, bottom) }
    }

    fun pause() {
        isPaused = true
        updatePlay()
    }

    fun resume() {
        isPaused = false
        updatePlay()
    }

    fun onFragmentStart() {
        loadTask?.takeIf { it.isRunning }?.startWindow()
    }

    fun onFragmentStop() {
        loadTask?.takeIf { it.isRunning }?.stopWindow()
    }

    /** The scene itself is paused by the fragment's pause(), which it skips while a child window is open. */
    fun onFragmentPause() {}

    fun onFragmentResume() {}

    fun setChildWindowCount(count: Int) {
        childWindowCount = count
        updatePlay()
    }

    /** A native window covers this one: the scene stops until the last such window has closed. */
    fun onNativeWindowOpen() {
        // A launch that a native window interrupts is not stuck.
        loadTask?.takeIf { it.isRunning }?.skipStuckTimer()
        setChildWindowCount(childWindowCount + 1)
    }

    fun onNativeWindowClosed() {
        setChildWindowCount(childWindowCount - 1)
    }

    /** The scene plays while the window is neither paused nor under a native window. */
    fun isPlay(): Boolean = !isPaused && childWindowCount == 0

    private fun updatePlay() {
        val play = isPlay()
        glThread.post { screen?.takeIf { !isDisposed }?.getMainController()?.setPlay(play) }
    }

    /** Back: the scene takes it to close its inspector; [callback] learns whether it did. */
    fun requestExit(callback: (Boolean) -> Unit) {
        glThread.post {
            val inspector = screen?.getMainController()?.getInspector()
            val handled = inspector != null && inspector.isOpen()
            inspector?.close()
            Threads.getUiThread().post { callback(handled) }
        }
    }

    companion object {
        /** Logs the steps of the preload. */
        @JvmField
        var LOG_PROCESS = false
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        loadTask?.let {
            if (it.isRunning) {
                it.stopWindow()
                it.cancel()
            }
        }
        screen?.dispose()
    }

    /** The window's own UI over the scene, started once the UI atlas is in. */
    inner class WindowUi {
        var isStarted = false
            private set

        fun start() {
            check(!isStarted) { "Window UI already started" }
            isStarted = true
            getScreen().getMainController().start()
        }
    }

    /** Makes a landscape of a photo (or loads a landscape file or folder as it is), which becomes the location's. */
    inner class EditLandscapeController {
        private var task: Task? = null

        /** [callback]: started (the landscape is shown), or refused (false, no error), or failed. */
        fun startWizard(source: LandscapeWizard.Source, callback: ((Boolean, RsError?) -> Unit)? = null) {
            // One wizard at a time, and only in a ready window.
            if (task?.isRunning == true || !isReady) {
                callback?.invoke(false, null)
                return
            }
            val photo = Uri.parse((source as LandscapeWizard.Source.Photo).uri)
            val isLandscape = photo.lastPathSegment?.endsWith(".yla") == true || photo.scheme == "file" && File(photo.path!!).isDirectory
            val uri = try {
                if (isLandscape) photo else createPhotoLandscape(photo)
            } catch (e: Exception) {
                callback?.invoke(false, RsError("Photo load failed, $photo: ${e.message}"))
                return
            }
            val task = LandscapeLoadTask(uri)
            this.task = task
            task.onFinishSignal.once { callback?.invoke(task.isSuccess, task.error) }
            getScreen().getLandscapeLoader().load(task, true)
        }

        /** A new landscape folder in the app's landscape storage: the photo, and the manifest naming it. */
        private fun createPhotoLandscape(photo: Uri): Uri {
            val context = getAndroidContext()
            val dir = Files.createTempDirectory(File(context.filesDir, "landscapes").apply { mkdirs() }.toPath(), "photo_").toFile()
            checkNotNull(context.contentResolver.openInputStream(photo)).use { input -> File(dir, "photo.jpg").outputStream().use { input.copyTo(it) } }
            File(dir, "manifest.json").writeText("""{"name": "Photo", "views": {"default": {"photo": "photo.jpg"}}}""")
            return Uri.fromFile(dir)
        }
    }

    /** Whether the window shows as on a TV; refresh() reads the device's UI mode again. */
    inner class DisplayModeController {
        var isTv = false
            private set

        fun refresh() {
            val uiMode = getAndroidContext().resources.configuration.uiMode
            isTv = uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
        }
    }

    /** The first-launch introduction runs while the app knows no home. */
    class Onboarding {
        fun isActive(): Boolean = YoModel.locationManager.getHomeId() == null
    }

    /** A debug display mode; Back leaves it. */
    class DebugModeController(private val leave: () -> Unit) {
        fun onBack() = leave()
    }
}
