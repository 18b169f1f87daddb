/*
 * Provides the shared base for grandma characters on top of CharacterActor: the init block fixes
 * her size, scale, acceleration and steering radii. setState handles state ids from 1000 up, where
 * 1000 applies the skin named by the controller and then hands over to parent state 3. Home-in and
 * home-out each pair a body clip with a door clip. Entries that play on track 0 for the second
 * home-out clip flip her direction from their listener.
 */
package app.grandma

import anim.GrandmaAnimations
import app.character.CharacterActor
import app.character.getVillage
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.gl.actor.Actor

abstract class GrandmaActor(
    id: String,
    private val controller: InteractableScript,
    actor: Actor,
    defaultWalkSpeedKmh: Int
) : CharacterActor(id, actor, defaultWalkSpeedKmh) {
    init {
        setSize(50f)
        setMetersScale(2.2f)
        setAcceleration(5f)
        minRadius = 54.687496f
        stopRadius = 17.187498f
        slowRadius = 10.937499f
        setHeadVariation(CharacterActor.HeadVariation.NONE)
    }

    override fun setState(index: Int, childIndex: Int) {
        // Ids below 1000 pass straight to CharacterActor. Subclasses forward their ids below 2000
        // here, so a queued 1000 ends up in this branch.
        if (index < 1000) {
            super.setState(index, childIndex)
            return
        }

        setStateId(index)
        setSubStateId(childIndex)
        getTrackPairs().clear()
        if (getStateId() == 1000) {
            val name = controller.getSkinName()
            getSpineObject().skeleton.setSkin(name)
            // Resetting to the setup pose after changing skin keeps bone and slot values from the
            // previous pose from carrying over. Ids above 1000 other than 1000 only record the
            // state and clear the pairs.
            getSpineObject().skeleton.setToSetupPose()
            super.setState(3, 0)
        }
    }

    override fun onHomeIn(slow: Boolean) {
        setDirection(1)
        stopWalking()
        val homeIn = getHomeInAnimation()
        setSpeedMultiplier(1f)
        // The pair is untyped, so both halves are cast. The body and door entries are linked only
        // when both started, so a null entry leaves no half pair behind.
        val bodyEntry = playAnimation(0, homeIn.first as String, false, slow)
        val doorEntry = getVillage().getDoor().play(homeIn.second as String, getTimeScale())
        if (bodyEntry != null && doorEntry != null) {
            getTrackPairs().add(Pair(bodyEntry, doorEntry))
        }
        getVillage().getDoor().play("idle", 1f, true)
    }

    protected override fun resolveWalkAnim(walkAnim: String, forceAttach: Boolean): String? {
        if (walkAnim in GrandmaAnimations.homeOut()) {
            return if (forceAttach) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, forceAttach)
    }

    override fun playAnimation(index: Int, name: String, loop: Boolean, force: Boolean, manual: Boolean, speed: Float): SpineTrackEntry? {
        val entry = super.playAnimation(index, name, loop, force, manual, speed)
        // Only track 0 playing the home-out clip chosen with reverseIfCarrying=true gets this
        // listener. Listener type 2 flips her, and type 5 flips her only for an event named
        // "flip".
        if (index == 0 && name == GrandmaAnimations.homeOut()[1] && entry != null) {
            entry.setListener { _, type, _, eventName ->
                when (type) {
                    2 -> super.flipDirection()
                    5 -> if (eventName == "flip") super.flipDirection()
                }
            }
        }
        return entry
    }

    /**
     * A zero mix means the next clip replaces these three at once, with no blend.
     */
    override fun getMixDuration(from: String, to: String): Float = when (from) {
        GrandmaAnimations.homeOut()[1] -> 0f
        "tracks/hand/home_out/hand_carry_right" -> 0f
        "tracks/hand/home_out/hand_carry_left" -> 0f
        else -> super.getMixDuration(from, to)
    }

    /**
     * The state argument is ignored, so every state gets the same body and door pair.
     */
    override fun getHomeInAnimation(state: Int): Pair<*, *> {
        val name = GrandmaAnimations.homeIn()[0]
        return Pair(name, "grandma/open_home_in")
    }

    override fun getHomeOutAnimation(reverseIfCarrying: Boolean): Pair<*, *> {
        val name = GrandmaAnimations.homeOut()[if (reverseIfCarrying) 1 else 0]
        return Pair(name, "grandma/open_home_out")
    }
}
