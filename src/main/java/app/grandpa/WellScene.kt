/*
 * Plays a fixed trip to the well and back. onInitialize hides the actor at location 2 and, unless
 * flag 1 already places it at location 33, routes it there. It then queues TAKE_WATER, the route
 * back to 2 and the exit states, so chooseNextAction adds nothing. During TAKE_WATER the well's
 * own spine animation is locked to the actor's track time, and the state ends when that track
 * completes. Walk, mix and home in/out overrides swap in the "well/" bucket animations.
 */
package app.grandpa

import debug.DebugFlags
import rs.core.log
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.gl.actor.Actor

class WellScene(pCon: SceneController, pActor: Actor, pWalkAnimIndex: Int = 0) : GrandpaScene("grandpa_well", pCon, pActor, pWalkAnimIndex) {
    companion object {
        private const val TAKE_WATER = 2000
    }

    /**
     * Looked up by name on every access; the cast throws if no "well_spn" child is present.
     */
    private val wellActor: Actor
        get() {
            return getContainer().getChildByName("well_spn") as Actor
        }

    private val wellSpine: SpineObject
        get() = wellActor.getSpine()

    init {
        setEndMargin(0f)
    }

    override fun changeState(pState: Int, pTransitionIndex: Int) {
        if (DebugFlags.enabled && isLogEnabled()) log("===${actor.name}.setState(${getStateName(pState)}, $pTransitionIndex)")
        if (pState < 2000) {
            super.changeState(pState, pTransitionIndex)
            return
        }

        setStateId(pState)
        setStateParam(pTransitionIndex)
        when (pState) {
            TAKE_WATER -> {
                playAnimation(0, "well/take_water", false)
                // The well animation restarts together with the actor's, and zeroing x and z
                // velocity keeps the actor standing still while drawing water.
                wellSpine.setAnimation(0, "animation", false, false)
                getVelocity().coords()[0] = 0f
                getVelocity().coords()[2] = 0f
            }
        }
    }

    override fun getMoveSpeed(): Float {
        val current = getSpineObject().state.getCurrent(0)
        // An empty track 0 or an unnamed entry gives speed 0. A name such as
        // "well/walk_full_bucket" moves at base speed times speed scale; other names use the base
        // rule.
        val animationName = if (current != null) current.animationName else return 0f
        if (animationName == null) return 0f
        return if (animationName.startsWith("well/") && animationName.contains("walk")) getBaseSpeed() * getSpeedScale() else super.getMoveSpeed()
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // home_out cuts in with no blending, and home_in_45 blends over 0.25.
        if (next.contains("home_out")) {
            return 0f
        }
        if (next.contains("home_in_45")) {
            return 0.25f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * Nothing is chosen here because onInitialize queues the whole sequence.
     */
    override fun chooseNextAction() {

    }

    override fun getStateName(pState: Int): String {
        return when (pState) {
            TAKE_WATER -> "TAKE_WATER"
            else -> super.getStateName(pState)
        }
    }

    override fun onInitialize() {
        val p = getLocations().findById(2).position()
        actor.worldX = p.coords()[0]
        // The z position is set 2 units past location 2.
        actor.worldZ = p.coords()[1] + 2f
        actor.visible = false
        addState(1001, 0)
        addState(1002, 0)
        if (hasFlag(1)) {
            val wellPoint = getLocations().findById(33).position()
            actor.worldX = wellPoint.coords()[0]
            actor.worldZ = wellPoint.coords()[1]
        } else {
            queueState(18)
            addState(501, 1)
            queueRoute(2, 33)
        }
        // Queue order: optional walk in, take water, route 33 to 2, then the exit states 18, 500
        // and 5.
        addState(TAKE_WATER, 0)
        queueRoute(33, 2)
        queueState(18)
        addState(500, 0)
        addState(5, 0)
        super.onInitialize()
    }

    override fun updateState(pDt: Long) {
        super.updateState(pDt)
        if (getStateId() == TAKE_WATER) {
            // Track time is copied every tick so the well stays frame-locked to the actor. A
            // missing or completed actor entry moves to state 3.
            val entry = getTrackEntries()[0]
            val wellEntry = wellSpine.state.getCurrent(0)
            if (entry != null && wellEntry != null) {
                wellEntry.trackTime = entry.trackTime
            }
            if (entry == null || entry.isComplete) {
                setState(3)
            }
        }
    }

    override fun getRandomPose(): Int {
        // Always pose 0 in this scene.
        return 0
    }

    override fun getWalkAnimation(pDelta: Float, pSelfAffected: Boolean): String {
        var rs = "well/"
        if (getMoveType() == "walk") {
            if (pSelfAffected) {
                // Example: walking, self-affected, delta 10 and facing 2 gives
                // "well/walk_full_bucket"; facing 1 gives the empty bucket; delta 20 or more gives
                // "well/diagonal_walk_45".
                if (pDelta < 20f) {
                    rs += if (getFacing() != 1) "walk_full_bucket" else "walk_empty_bucket"
                } else {
                    rs += "diagonal_walk_45"
                }
            } else if (pDelta < 20f) {
                rs += "walk_empty_bucket"
            } else {
                rs += "diagonal_walk_from_45"
            }
        } else {
            rs = super.getWalkAnimation(pDelta, pSelfAffected)
        }
        return rs
    }

    override fun getHomeInAnimation(kind: Int): Pair<String, String> {
        // kind is ignored, so every entry uses the same pair.
        return Pair("well/home_in_45", "open_home_in_well")
    }

    override fun getHomeOutAnimation(pSelfAffected: Boolean): Pair<String, String> {
        // Facing is forced to 1 before returning; require throws IllegalArgumentException when
        // pSelfAffected is false.
        setFacing(1)
        applyFacing()
        require(pSelfAffected)
        return Pair(if (pSelfAffected) "well/home_out" else "", "open_home_out")
    }
}
