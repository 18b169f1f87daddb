package app.grandma

import app.character.LandscapePart
import app.character.VillageStyle
import app.character.style
import grandma.ScriptGrandmaMilkCow
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import kotlin.random.Random

/**
 * Grandma's root script (LifePart gives it to her when the village attaches). It runs one
 * activity at a time as its child script: each command starts one at once; with none running she
 * rests in the house a while, then sits on the bench or has her coffee there, unless it rains.
 */
class InteractableScript(actor: Actor) : ActorScript(actor) {
    private var restMs = nextRest()

    /** The running activity, or null while grandma is home. */
    val controller: GrandmaActor? get() = childScript as? GrandmaActor

    /** The skin state 1000 puts on grandma: "winter" in winter, else the region's everyday one. */
    fun getSkinName(): String {
        val west = village().style().region() == VillageStyle.Region.WEST
        return if (season() == "winter") "winter" else if (west) "american" else "russian"
    }

    /** Grandma may join a thinking pair while she sits on the bench. */
    fun canInteract(): Boolean = controller is GrandmaBench

    /** The "b" command: her coffee break on the bench. */
    fun runSequenceB() = runSubScript(GrandmaCoffee(this, actor))

    /** Grandma milks the cow; [flags] bit 1 places her (and the cow) at once. */
    fun startMilking(flags: Int) = runSubScript(ScriptGrandmaMilkCow(this, actor, flags))

    /** Grandma sits on the bench to be painted, posing with no idle clips; [onReady] calls the painter. */
    fun startMona(flags: Int, onReady: () -> Unit) {
        runSubScript(GrandmaBench(this, actor, 1, flags))
        onReady()
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        if (childScript != null) {
            restMs = nextRest()
            return
        }
        restMs -= dt
        if (restMs > 0L) return
        restMs = nextRest()
        if (isRaining()) return
        if (Random.nextBoolean()) runSubScript(GrandmaBench(this, actor, 0)) else runSequenceB()
    }

    /** Grandma rests 10..30 s in the house between activities. */
    private fun nextRest(): Long = 10_000L + Random.nextLong(20_000L)

    private fun village(): LandscapePart = actor.landscapeView.landscape as LandscapePart
    private fun season(): String = actor.landscapeView.context().season().value()
    private fun isRaining(): Boolean = actor.landscapeView.context().weather().current.precipitation.isRain()
}
