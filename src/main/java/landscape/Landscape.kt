package landscape

import rs.core.event.Signal
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.SpriteTreeLoadTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * A landscape: views with their part trees, sprite layers and flat layers, over a context.
 * Life cycle: [init] (once), [load] (adds the loading work to a task), [attach] to a display
 * container, [layout], [setPlay], [detach], [dispose].
 */
abstract class Landscape {
    lateinit var context: LandscapeContext
    var basePath: String = ""
    var layoutContext: LayoutContext? = LayoutContext()
    val root = Container()
    val views = ArrayList<LandscapeView>()
    val spriteLayers = ArrayList<SpriteTreeLoadTask>()
    val layers = ArrayList<LandscapeLayer>()
    val onLoadFinish = Signal<Any?>()

    private var infoValue: LandscapeInfo? = null
    private var play = false
    private var initStarted = false
    private var initialized = false
    private var contentReady = false
    private var loadingTasks = 0
    var isAttached = false
        private set
    var isDisposed = false
        private set

    val renderer get() = context.renderer

    /** The first view. */
    val view: LandscapeView get() = views.first()
    fun landscapeView(): LandscapeView = view
    val projector: Projector get() = view.projector

    private val emptyInfo by lazy { LandscapeInfo("") }

    /** The info given with [setInfo], or an empty one until then. */
    @get:JvmName("infoProperty")
    val info: LandscapeInfo get() = infoValue ?: emptyInfo
    fun info(): LandscapeInfo = info
    fun getInfo(): LandscapeInfo? = infoValue
    fun setInfo(value: LandscapeInfo) {
        infoValue?.onChange?.remove(::onInfoChange)
        infoValue = value
        value.onChange.add(::onInfoChange)
    }

    fun addView(v: LandscapeView) {
        views.add(v)
        root.addChild(v.container)
    }

    fun addLayer(task: SpriteTreeLoadTask) {
        spriteLayers.add(task)
    }

    /** A layer added after [init] is initialised at once; one added while attached starts at once. */
    fun addLayer(layer: LandscapeLayer) {
        layers.add(layer)
        root.addChild(layer.container)
        if (initialized) layer.init(this)
        if (isAttached) layer.start()
    }

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        doPlayChange(value)
        views.forEach { it.rootPart.setPlay(value) }
    }

    fun init() {
        if (initStarted) return
        initStarted = true
        doInit()
        initialized = true
        views.forEach { it.rootPart.init() }
        layers.forEach { it.init(this) }
    }

    /** Adds this landscape's loading work (its own and every part's preload task) to [parent]. */
    fun load(parent: CompositeTask) {
        init()
        doLoad(parent)
        val tasks = ArrayList<Task>()
        views.forEach { it.rootPart.collectPreloadTasks(tasks) }
        tasks.forEach { parent.add(it) }
        watchTask(parent)
    }

    /** The landscape counts as loading until [task] finishes. */
    fun watchTask(task: Task) {
        if (task.isFinished) return
        loadingTasks++
        task.onFinishSignal.once {
            loadingTasks--
            if (loadingTasks == 0) onLoadFinish.dispatch(null)
        }
    }

    fun isLoading(): Boolean = loadingTasks > 0

    fun attach(parent: Container) {
        check(!isAttached) { "Landscape is already attached" }
        isAttached = true
        parent.addChild(root)
        views.forEach {
            it.attachContext()
            it.rootPart.attach()
        }
        if (!contentReady) {
            contentReady = true
            doContentReady()
        }
        layers.forEach { it.start() }
    }

    fun layout(width: Float, height: Float) {
        views.forEach { it.setSize(width, height) }
        doLayout()
    }

    fun detach() {
        if (!isAttached) return
        views.forEach {
            it.rootPart.detach()
            it.detachContext()
        }
        root.parent?.removeChild(root)
        isAttached = false
    }

    /** Hands a typed command to the parts until one takes it. */
    fun command(arg: String?): Boolean = views.any { it.rootPart.command(arg) }

    fun playTransition(trackId: String?) {
        if (trackId != null) selectTrack(trackId)
    }

    /** Runs every time; the parts may refuse a second dispose. */
    fun dispose() {
        detach()
        views.forEach { it.rootPart.dispose() }
        layers.forEach { it.dispose() }
        infoValue?.onChange?.remove(::onInfoChange)
        doDispose()
        isDisposed = true
    }

    private fun onInfoChange(delta: LandscapeInfoDelta) {
        doLandscapeChange(delta)
        layers.forEach { it.onLandscapeDelta(delta) }
    }

    protected open fun doInit() {}
    protected open fun doLoad(parent: CompositeTask) {}
    protected open fun doContentReady() {}
    protected open fun doLayout() {}
    protected open fun doDispose() {}
    protected open fun doLandscapeChange(delta: LandscapeInfoDelta) {}
    protected open fun doPlayChange(value: Boolean) {}
    open fun selectTrack(trackId: String) {}
    open fun prepareShot(shotId: String, callback: Runnable) {
        callback.run()
    }
    open fun getActorList(): List<*>? = null
    open fun getLength(): Long = 0L
}
