/*
 * Drives a cat actor in a repeating cycle. When a road crossing, walk-in or walk-out behavior
 * finishes, idleCallback queues a timer of 25000 to 34999 on the view's ticker. When that timer
 * finishes, specialCallback queues a road crossing on edge 0 or 1, and its finish starts the cycle
 * again. The public start methods wait until the actor is ready before queueing anything. doStart
 * starts the cycle, and it stops once the script is disposed or not started, or when
 * DebugFlags.noSpecial is set.
 */
package app.cat

import debug.DebugFlags
import app.core.SeedProvider
import kotlin.random.Random
import rs.lib.mp.gl.actor.ActorScript
import script.SpineTimer
import script.SpineEvents
import rs.lib.mp.gl.actor.Actor

class RandomActionScheduler(private val spineActor: Actor) : ActorScript(spineActor) {
    private val landscapeView = spineActor.landscapeView

    /**
     * Seeded from SeedProvider and created on first use, so every random choice in this script
     * comes from one seeded sequence.
     */
    private val random by lazy {
        Random(SeedProvider.seed())
    }

    private val idleCallback: SpineEvents.Listener = object : SpineEvents.Listener {
        override fun onFinish(s: SpineEvents) {
            scheduleIdleAction()
        }
    }
    private val specialCallback: SpineEvents.Listener = object : SpineEvents.Listener {
        override fun onFinish(s: SpineEvents) {
            scheduleSpecialAction()
        }
    }

    fun startRandomRoad() {
        // nextInt(2) yields 0 or 1, the same edge range that enqueueRandomRoad uses.
        startRoad(random.nextInt(2))
    }

    fun startRoad(edgeIndex: Int) {
        spineActor.whenReady { enqueueRoadAt(edgeIndex) }
    }

    fun startWalkOut() {
        spineActor.whenReady { enqueueWalkOut() }
    }

    fun startWalkIn() {
        spineActor.whenReady { enqueueWalkIn() }
    }

    private fun enqueueRoadAt(edgeIndex: Int) {
        addBehavior(RoadCrossingBehavior(this.spineActor, edgeIndex), idleCallback)
    }

    private fun enqueueWalkOut() {
        addBehavior(WalkOutBehavior(this.spineActor), idleCallback)
    }

    private fun enqueueWalkIn() {
        addBehavior(WalkInBehavior(this.spineActor), idleCallback)
    }

    private fun scheduleIdleAction() {
        if (isDisposed || !isStarted) return
        // nextLong excludes its upper bound, so the delay falls in 25000..34999.
        val delay = SpineTimer(random.nextLong(25000L, 35000L))
        delay.setTarget(landscapeView.getViewSettings().ticker)
        addBehavior(delay, specialCallback)
    }

    private fun scheduleSpecialAction() {
        if (isDisposed || !isStarted || DebugFlags.noSpecial) return
        spineActor.whenReady { enqueueRandomRoad() }
    }

    private fun enqueueRandomRoad() {
        val edgeIndex = random.nextInt(2)
        addBehavior(RoadCrossingBehavior(this.spineActor, edgeIndex), idleCallback)
    }

    override fun doStart() {
        scheduleIdleAction()
        super.doStart()
    }
}
