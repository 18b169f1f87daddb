/*
 * Runs an ice-skating scene: the character walks to waypoint 18 or is placed there, skates through
 * random figures, and after 180 seconds plays the finish and leaves. Only scene state 2000 is
 * handled here, with its value choosing the animation from skateAnims; other codes go to
 * GrandpaScene. Sprite culling is switched on at every state change and off only inside state
 * 2000.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import debug.DebugFlags
import mood.Mood
import rs.core.log

class GrandpaIceSkating(controller: SceneController, actor: Actor, private val mood: Mood, variant: Int = 0) : GrandpaScene("grandpa_ice_skating", controller, actor, variant) {
    private var hasSkated = false
    private val invDuration: Float
    private val skateAnims: Array<String>

    init {
        // Playback rate for the skating animations, the inverse of timeFactor; a timeFactor of 4
        // plays them at quarter speed.
        this.invDuration = 1f / this.timeFactor()
        // Index 0 is the start, 1 the finish and 2 to 5 the figures that chooseNextAction picks
        // from.
        this.skateAnims = arrayOf(
            "skates/start",
            "skates/finish",
            "skates/skating",
            "skates/skating2",
            "skates/toe_loop",
            "skates/lastochka"
        )
    }

    override fun changeState(state: Int, value: Int) {
        if (DebugFlags.verbose) {
            if (isLogged) {
                log("===" + actor.name + ".setState(" + this.getStateName(state) + ", " + value + ")")
            }
        }
        this.sprite().setUseCulling(true)
        if (state < 2000) {
            super.changeState(state, value)
            return
        }
        this.storeState(state)
        this.setStateValue(value)
        when (state) {
            2000 -> {
                // The stored value indexes skateAnims, so it must stay within 0..5.
                this.playAnimation(0, this.skateAnims[this.stateValue()], false)
                this.sprite().setUseCulling(false)
                this.setPlayMode(1)
                axisRotation = false
                return
            }
            else -> {
                return
            }
        }
    }

    override fun chooseNextAction() {
        if (!this.hasSkated && !(this.elapsedTime() > 180f)) {
            // The random value starts at 2, so the start and finish animations are left out of the
            // figure choice.
            this.enqueueState(2000, this.sceneRandom().nextInt(2, 6))
        } else {
            // Index 1 plays the finish before state 1 with value 2 and the base states for
            // leaving.
            this.enqueueState(2000, 1)
            this.enqueueState(1, 2)
            this.queueState(18)
            this.queueState(500)
            this.queueState(5)
        }
    }

    override fun onInitialize() {
        this.queueState(1001)
        this.queueState(1002)
        if (this.hasFlag(1)) {
            var pos = waypoints().find(18).position()
            this.actor.worldX = pos.coords()[0]
            this.actor.worldZ = pos.coords()[1]
        } else {
            this.queueState(18)
            this.queueState(501)
            this.enqueueState(1, 3)
            this.enqueueState(1, 18)
        }
        // Skating opens with the start animation, index 0, once the character is in place.
        this.enqueueState(2000, 0)
        super.onInitialize()
    }

    override fun updateState(ms: Long) {
        super.updateState(ms)
        // Milliseconds become seconds: a 16 ms frame advances track 0 by 0.016.
        val dt = ms * 0.001f
        when (this.currentState()) {
            2000 -> this.updateTrack(0, dt)
            else -> {
            }
        }
    }

    override fun getTrackTimeScale(state: Int, name: String): Float {
        return if (this.skateAnims.contains(name)) {
            this.invDuration
        } else {
            super.getTrackTimeScale(state, name)
        }
    }

    companion object
}
