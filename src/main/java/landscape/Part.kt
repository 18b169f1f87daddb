package landscape

import rs.core.task.Task
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.SpriteTree

/**
 * A node of a landscape view's part tree. Children are added with [add]; init, preload, attach,
 * play, detach and dispose pass down the tree. Each part owns a [container] that joins its
 * parent's container while attached.
 */
open class Part {
    var name: String? = null
    var assetName: String? = null
    var parent: Part? = null
        private set
    val children = ArrayList<Part>()
    val container = Container()

    /** Camera distance in metres (parallax); NaN = the parent's. */
    private var distanceValue = Float.NaN
    val distance: Float get() = distanceValue

    /** Z-order key (baseline y); NaN = none. */
    private var depthValue = Float.NaN
    val depth: Float get() = depthValue

    /** The part's sprite tree; null = the parent's. */
    private var spriteTreeValue: SpriteTree? = null
    val spriteTree: SpriteTree? get() = spriteTreeValue

    internal var ownView: LandscapeView? = null

    private var active = false
    val isActive: Boolean get() = active
    var isInitialized = false
        private set
    var isAttached = false
        private set
    var isDisposed = false
        private set

    open val view: LandscapeView get() = ownView ?: checkNotNull(parent) { "Part is not in a view" }.view

    fun add(child: Part) {
        child.parent = this
        children.add(child)
        if (isInitialized) child.init()
        if (isAttached) child.attach()
    }

    fun setDistance(meters: Float) {
        distanceValue = meters
    }

    /** The distance of this part, or of the nearest ancestor that has one. */
    val effectiveDistance: Float
        get() = if (!distanceValue.isNaN()) distanceValue else parent?.effectiveDistance ?: Float.NaN

    fun setDepth(z: Float) {
        depthValue = z
    }

    /** null = the parent's sprite tree. */
    fun setSpriteTree(tree: SpriteTree?) {
        spriteTreeValue = tree
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun init() {
        if (isInitialized) return
        isInitialized = true
        doInit()
        children.toList().forEach { it.init() }
    }

    /** Collects the preload tasks of this part and its children. */
    fun collectPreloadTasks(out: MutableList<Task>) {
        doCreatePreloadTask()?.let { out.add(it) }
        children.forEach { it.collectPreloadTasks(out) }
    }

    fun attach() {
        if (isAttached) return
        isAttached = true
        parent?.container?.addChild(container)
        doAttach()
        children.toList().forEach { it.attach() }
        doAfterAttach()
    }

    fun detach() {
        if (!isAttached) return
        children.toList().forEach { it.detach() }
        doDetach()
        parent?.container?.removeChild(container)
        isAttached = false
    }

    fun setPlay(value: Boolean) {
        doPlayChange(value)
        children.forEach { it.setPlay(value) }
    }

    /** The first part (this or below) whose [doCommand] takes [arg]. */
    fun command(arg: String?): Boolean {
        if (doCommand(arg)) return true
        return children.any { it.command(arg) }
    }

    /** Runs [doDispose] on every call (a part may refuse a second one); sets [isDisposed] after. */
    fun dispose() {
        if (isAttached) detach()
        children.toList().forEach { it.dispose() }
        doDispose()
        isDisposed = true
    }

    protected open fun doInit() {}
    protected open fun doCreatePreloadTask(): Task? = null
    protected open fun doAttach() {}
    protected open fun doAfterAttach() {}
    protected open fun doDetach() {}
    protected open fun doPlayChange(value: Boolean) {}
    protected open fun doCommand(arg: String?): Boolean = false
    protected open fun doDispose() {}
}
