package app.character

import events.EventBus
import landscape.Part
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineTrackEntry

/**
 * What the actor bases need from the village part their actors live in (LifePart): its event
 * bus, nav graph, actor container and house door.
 */
interface ActorOwner {
    val actorBus: EventBus
    val actorNavGraph: NavGraph
    val actorContainer: Container

    /** Plays [name] on the door ([add]: after the current clip); null when the door lacks it. */
    fun playDoor(name: String, timeScale: Float, add: Boolean): SpineTrackEntry?

    /** True when the door rests (its idle clip done or nothing playing). */
    fun isDoorIdle(): Boolean

    companion object {
        /** The owner part in [actor]'s landscape view. */
        fun of(actor: Actor): ActorOwner =
            find(actor.landscapeView.rootPart) ?: throw IllegalStateException("No actor owner in the view of ${actor.name}")

        private fun find(part: Part): ActorOwner? {
            if (part is ActorOwner) return part
            for (child in part.children) find(child)?.let { return it }
            return null
        }
    }
}
