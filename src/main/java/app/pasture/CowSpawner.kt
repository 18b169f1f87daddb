/*
 * Spawns cows on a repeating cycle: onInitialize starts a SpineTimer of 25 to 35 seconds, its end
 * calls trySpawn, which posts a CowActor of random start type 0 to 2 as a sub-script, and that
 * cow's end starts the next timer. So at most one timer or one spawned cow belongs to the cycle at
 * a time. If trySpawn returns early, no new timer is scheduled here.
 */
package app.pasture

import rs.lib.mp.gl.actor.Actor
import common.Clock
import debug.DebugFlags
import landscape.LandscapeView
import rs.lib.mp.gl.actor.ActorScript
import script.SpineEvents
import script.SpineTimer
import kotlin.random.Random

class CowSpawner(private val spineActor: Actor) : ActorScript(spineActor) {
    private val villageLandscapeView: LandscapeView = spineActor.landscapeView
    /**
     * Seeded from Clock.now() on first use.
     */
    private val randomizer: Random by lazy { createRandom()}

    private fun scheduleTimer() {
        // nextLong excludes the upper bound, so the delay is 25000 to 34999 ms.
        val delayMs = randomizer.nextLong(25_000, 35_000)
        val timer = SpineTimer(delayMs)
        timer.setTarget(villageLandscapeView.renderer.ticker)
        runSubScript(timer, onTimerDone)
    }

    private fun trySpawn() {
        if (isCancelled || !isRunning) return
        if (DebugFlags.disableSpawning) return
        spawnCow()
    }

    private fun addCow(type: Int) {
        val cowActor = CowActor(spineActor, type)
        runSubScript(cowActor, onCowDone)
    }

    fun spawnCow() {
        spawnCowAt(randomizer.nextInt(3))
    }

    fun spawnCowAt(type: Int) {
        // Posting defers creation to the actor, and callers may pass a fixed start type.
        spineActor.post{ addCow(type) }
    }

    override fun onInitialize() {

        scheduleTimer()
        super.onInitialize()
    }

    val timeline: SpineEvents?
        get() = childScript

    private val onTimerDone: SpineEvents.Listener = object : SpineEvents.Listener {
        override fun onSpineEvent(e: SpineEvents) {
            checkSpawnNext(this@CowSpawner)
        }
    }

    private val onCowDone: SpineEvents.Listener = object : SpineEvents.Listener {
        override fun onSpineEvent(e: SpineEvents) {
            // A finished cow starts the next wait rather than a new cow at once.
            scheduleNext(this@CowSpawner)
        }
    }

    companion object {
        private fun scheduleNext(d: CowSpawner) {
            d.scheduleTimer()
        }

        private fun createRandom(): Random {
            return Random(Clock.now())
        }

        private fun checkSpawnNext(d: CowSpawner) {
            d.trySpawn()
        }
    }
}
