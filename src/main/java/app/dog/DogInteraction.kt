package app.dog

import rs.lib.mp.gl.actor.Actor

/**
 * The dog on the day-swipe track (LifePart.startDogInteraction), which places and shows the dog
 * before this starts: it stays in view where DogActor's start hides it.
 */
class DogInteraction(actor: Actor) : DogActor(actor) {
    override fun onInitialize() {
        super.onInitialize()
        actor.isVisible = true
    }
}
