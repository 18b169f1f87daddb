package rs.lib.mp.gl.actor

import debug.DebugFlags
import rs.core.log
import script.SpineEvents

/**
 * A script run on an actor (its top script, see Actor.runScript): ticked with the actor's frames,
 * it runs at most one child script at a time and passes the ticks on to it.
 */
open class ActorScript(val actor: Actor) : SpineEvents() {
    private var child: SpineEvents? = null

    /** The child script running now, or null. */
    val childScript: SpineEvents? get() = child?.takeUnless { it.isCancelled }
    val script: SpineEvents? get() = child

    /**
     * Runs [s] as the child: the running one is cancelled (its listener is not told), then [s]
     * starts. [onFinish] hears [s] finish.
     */
    fun runSubScript(s: SpineEvents, onFinish: Listener? = null) {
        val old = child
        child = s
        if (old != null && old !== s) old.cancel()
        if (DebugFlags.logStateChanges) log("=== ${actor.name} starts ${s::class.simpleName}")
        s.addListener(object : Listener {
            override fun onFinish(s: SpineEvents) {
                if (DebugFlags.logStateChanges) log("=== ${actor.name} finished ${s::class.simpleName}")
                if (child === s) child = null
                onFinish?.onFinish(s)
            }
        })
        s.start()
    }

    fun runScript(s: SpineEvents, onFinish: Listener? = null) = runSubScript(s, onFinish)
    fun addBehavior(s: SpineEvents, onFinish: Listener) = runSubScript(s, onFinish)

    override fun doTick(dt: Long) {
        child?.tick(dt)
    }

    override fun doDispose() {
        child?.cancel()
        child = null
    }
}
