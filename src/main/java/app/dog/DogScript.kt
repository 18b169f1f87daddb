package app.dog

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import script.SpineEvents
import script.SpineTimer
import kotlin.random.Random

/**
 * The dog's root script: a wait, then an entrance (EntranceScript; start type 0 to 4 picks the
 * route) that brings the dog in, lets it wander and takes it off again, then the next wait.
 */
class DogScript(actor: Actor) : ActorScript(actor) {
    /** The running entrance, or null while the script waits. */
    val entrance: DogActor? get() = childScript as? DogActor

    private val onWaitDone = object : Listener {
        override fun onFinish(s: SpineEvents) = startDogAction()
    }

    private val onEntranceDone = object : Listener {
        override fun onFinish(s: SpineEvents) = scheduleEntrance()
    }

    override fun onInitialize() {
        scheduleEntrance()
        super.onInitialize()
    }

    private fun scheduleEntrance() {
        if (isCancelled || !isRunning) return
        // 25 000 to 34 999 ms, as the cow's and the cat's waits.
        val timer = SpineTimer(Random.nextLong(25_000, 35_000))
        timer.setTarget(actor.landscapeView.renderer.ticker)
        runSubScript(timer, onWaitDone)
    }

    /** Brings the dog in now by route [startType] (grandpa's fetch game asks for 3). */
    fun setMode(startType: Int) = runSubScript(EntranceScript(actor, startType), onEntranceDone)

    fun startDogAction() = setMode(Random.nextInt(5))
}
