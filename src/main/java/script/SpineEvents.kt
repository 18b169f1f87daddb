package script

/**
 * A script: started, ticked while it runs, and ended by finish() (listeners hear it) or
 * cancel() (they don't). Lifecycle events go to [events] subscribers.
 */
abstract class SpineEvents {
    /** Hears a script end. CowSpawner overrides onSpineEvent, the others onFinish. */
    interface Listener {
        fun onFinish(s: SpineEvents) = onSpineEvent(s)
        fun onSpineEvent(e: SpineEvents) {}
    }

    /** A lifecycle event of [script]: "finish" or "cancel". */
    class SpineEvent(val type: String, val script: SpineEvents)

    class Events {
        private val listeners = mutableListOf<(SpineEvent) -> Unit>()
        fun subscribe(l: (SpineEvent) -> Unit) { listeners.add(l) }
        fun unsubscribe(l: (SpineEvent) -> Unit) { listeners.remove(l) }
        fun dispatch(e: SpineEvent) { listeners.toList().forEach { it(e) } }
    }

    val events = Events()
    private val finishListeners = mutableListOf<Listener>()

    private var started = false
    private var running = false
    private var finished = false
    private var cancelled = false
    private var disposed = false

    val isStarted: Boolean get() = started
    val isRunning: Boolean get() = running
    val isFinished: Boolean get() = finished
    val isCancelled: Boolean get() = cancelled
    val isDisposed: Boolean get() = disposed

    fun addListener(l: Listener) { finishListeners.add(l) }
    fun removeListener(l: Listener) { finishListeners.remove(l) }

    open fun start() {
        if (started) return
        started = true
        running = true
        doStart()
    }

    /** Ticks the script by dt ms while it runs. */
    fun tick(dt: Long) {
        if (running && !finished && !cancelled) doTick(dt)
    }

    /** Ends the script; its listeners hear it. */
    fun finish() {
        if (finished || cancelled) return
        finished = true
        running = false
        doFinish()
        dispose()
        events.dispatch(SpineEvent("finish", this))
        finishListeners.toList().forEach { it.onFinish(this) }
    }

    /** Ends the script without telling its listeners. */
    open fun cancel() {
        if (finished || cancelled) return
        cancelled = true
        running = false
        dispose()
        events.dispatch(SpineEvent("cancel", this))
    }

    open fun stop() = cancel()

    fun dispose() {
        if (disposed) return
        disposed = true
        doDispose()
    }

    protected fun setRunning(value: Boolean) { running = value }

    protected open fun doStart() = onInitialize()
    protected open fun onInitialize() {}
    protected open fun doTick(dt: Long) {}
    protected open fun doFinish() {}
    protected open fun doDispose() {}
}
