/*
 * Plays one given animation on track 0 in a loop as state 2000, queued after states 1001 and 1002;
 * lower states go to GrandpaScene. For "sleigh/idle" it also sets a random forward head variation
 * and gives some head animations a long random blend.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.CharacterActor
import debug.DebugFlags
import mood.HeadAnims
import rs.core.log
import util.RandomValues

class GrandpaSingleAnimation(
    controller: SceneController,
    actor: Actor,
    private val animation: String,
    randomIndex: Int
) : GrandpaScene("grandpa_single_animation", controller, actor, randomIndex) {
    /**
     * Names that get extra head handling; only index 0 is read.
     */
    private val anims = arrayOf(
        "sleigh/idle"
    )

    override fun changeState(state: Int, from: Int) {
        if (DebugFlags.enabled && isLogEnabled()) log("===${this.target.name}.setState(${getStateName(state)}, $from)")
        if (state < 2000) {
            super.changeState(state, from)
            return
        }

        setCurrentState(state)
        setCurrentStateArg(from)

        when (state) {
            // Looped, so the animation keeps playing for as long as the state stays 2000.
            2000 -> startAnimation(0, animation, true)
        }
    }

    /**
     * Nothing is queued at init. onInitialize builds the whole queue.
     */
    override fun chooseNextAction() {}

    override fun getStateName(state: Int): String {
        return when(state) {
            2000 -> "RUN_ANIM"
            else -> super.getStateName(state)
        }
    }

    override fun onInitialize() {
        addState(1001)
        addState(1002)

        addState(2000)
        if (animation == anims[0]) setHeadVariation(CharacterActor.HeadVariation.RANDOM_FORWARD)
        super.onInitialize()
    }

    override fun getBlendDuration(headAnim: String): Float {
        return if (animation == anims[0]) {
            when (headAnim) {
                // Each call draws a new duration between 7 and 14 for these two head animations;
                // any other head animation blends in 1.
                HeadAnims.getNames()[1], "head" -> RandomValues.between(7f, 14f)
                else -> 1f
            }
        } else super.getBlendDuration(headAnim)
    }

    companion object
}
