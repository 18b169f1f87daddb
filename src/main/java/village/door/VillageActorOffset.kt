/*
 * Gives an actor an offset of -40 or 33. Grandpa always gets -40 and grandma always gets 33, while
 * any other actor gets a random one of the two on each call, so repeated calls can differ. The
 * three accessors all return this value.
 */
package village.door

import app.character.LandscapePart
import kotlin.random.Random
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor

class VillageActorOffset(private val view: LandscapeView) {
    private val landscape = view.landscape as LandscapePart
    private val life = landscape.life

    fun getActorOffset(actor: Actor): Float {
        val range: Pair<Float, Float> = -40f to 33f
        if (actor == life.grandpaActor) {
            return range.first
        } else if (actor == life.grandmaActor) {
            return range.second
        } else {
            return if (Random.nextBoolean()) range.first else range.second
        }
    }

    fun getX(actor: Actor): Float = getActorOffset(actor)
    fun getSeatX(actor: Actor): Float = getActorOffset(actor)
    fun seatX(actor: Actor): Float = getActorOffset(actor)

    companion object
}
