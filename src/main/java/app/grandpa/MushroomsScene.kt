/*
 * Runs a mushroom-gathering loop for the actor. onInitialize either places the actor at location
 * 36 or queues the walk there, attaches a basket and subscribes to "rain" events. After that, each
 * chooseNextAction call queues one random step: an "it seemed" animation, a pluck animation, or
 * just a repositioning move. Custom states from 2000 up are handled here, and lower ids go to the
 * base class. A received rain event or elapsed time above 120 switches chooseNextAction to
 * queueing the leave sequence instead.
 */
package app.grandpa

import debug.DebugFlags
import events.EventBus
import math.Vector2
import mood.Mood
import util.WeightedPicker
import rs.core.log
import rs.lib.mp.gl.actor.Actor

class MushroomsScene(pCon: SceneController, pActor: Actor, private val mood: Mood, pWalkAnimIndex: Int = 0) : GrandpaScene("grandpa_mushrooms", pCon, pActor, pWalkAnimIndex), EventBus.EventListener {
    companion object {
        /**
         * State ids double as array offsets: subtracting 2000 gives 0 for IT_SEEMS and 1 for
         * PLUCK, matching the order of animations.
         */
        private const val IT_SEEMS = 2000
        private const val PLUCK = 2001
    }

    /**
     * Set only by onRainEvent and never cleared, so once true every later chooseNextAction call
     * takes the leave branch.
     */
    private var rainReceived = false
    private val animations = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")

    private var sitePosition = Vector2(0f, 0f)
    /**
     * Fixed at construction and returned by getTrackTimeScale for both animations, so a scene time
     * scale of 2 gives them 0.5.
     */
    private var animationScale = 1f / getTimeScale()
    private val siteId = 36

    override fun changeState(pState: Int, pTransitionIndex: Int) {
        if (DebugFlags.enabled && isLogEnabled()) log("===${actor.name}.setState(${getStateName(pState)}, $pTransitionIndex)")
        // Below 2000 the base class owns the state; from 2000 the id and parameter are stored here
        // before the animation is chosen.
        if (pState < 2000) {
            super.changeState(pState, pTransitionIndex)
            return
        }
        setStateId(pState)
        setStateParam(pTransitionIndex)
        when (pState) {
            IT_SEEMS, PLUCK -> {
                playAnimation(0, animations[pState - 2000], false)
            }
        }
    }

    override fun resolveAnimation(pAnim: String, pBackward: Boolean): String? {
        if (pAnim == animations[0] || pAnim == animations[1]) {
            // Both custom animations resolve to "rotation/0" when played backward and to null
            // otherwise; all other names use the base rule.
            return if (pBackward) "rotation/0" else null
        }
        return super.resolveAnimation(pAnim, pBackward)
    }

    override fun chooseNextAction() {
        // The leave branch restores speed scale 1 after the 0.6 that the reposition branch may
        // have set, and returns before any random choice.
        if (rainReceived || getElapsedTime() > 120) {
            addState(14, 2)
            queueState(18)
            addState(500, 0)
            addState(5, 0)
            setSpeedScale(1f)
            return
        }
        // Three equal weights over 0, 1 and 2; choice 0 queues no animation, only the positioning
        // below.
        val choice = WeightedPicker(arrayOf(Pair(1f, 0), Pair(1f, 1), Pair(1f, 2))).pick()
        when (choice) {
            1 -> {
                addState(IT_SEEMS, 0)
            }

            2 -> {
                addState(PLUCK, 0)
            }
        }

        // delta is the x distance from the actor to the location read in onInitialize.
        val delta = sitePosition.coords()[0] - getPositionXZ().coords()[0]
        // side is 1 only when direction is 2.
        val side = if (actor.direction == 2) 1 else 0
        // Example: with the site at x 1000 and the actor at x 200, delta is 800, so with side 1
        // state 502 is queued with side as parameter. With side 0 and delta 300, the else branch
        // adds state 12 with -300 + 50 = -250, then state 11 with siteId, at 0.6 speed.
        if (delta > 700f && side != 0 || delta < 0f && side == 0) {
            addState(502, side)
        } else {
            addState(12, -delta.toInt() + if (side != 0) -50 else 50)
            addState(11, siteId)
            setSpeedScale(0.6f)
        }
    }

    override fun getStateName(pState: Int): String {
        return when (pState) {
            IT_SEEMS -> "IT_SEEMS"
            PLUCK -> "PLUCK"
            else -> super.getStateName(pState)
        }
    }

    override fun onRemove() {
        super.onRemove()
        // Undoes onInitialize: the basket is removed and the listener registered there is dropped.
        removeItem("basket")
        getEventBus().removeListener(this)
    }

    override fun onInitialize() {
        // The location id is siteId (36). chooseNextAction later measures against this position.
        sitePosition = getLocations().findById(siteId).position()
        addState(1001, 0)
        addState(1002, 0)
        // With flag 1 the actor is put straight on the site's x and z; otherwise it walks there,
        // with state 1009 only for an active mood and empty hands.
        if (hasFlag(1)) {
            actor.worldX = sitePosition.coords()[0]
            actor.worldZ = sitePosition.coords()[1]
        } else {
            queueState(18)
            queueState(501)
            if (mood.isActive() && !hasHandItems()) {
                addState(1009, 0)
            }
            addState(14, siteId)
        }
        setChangeLocked(true)
        // The basket hangs at offset (0, -45) and stays until onRemove.
        attachItemToHand(1, 1, "basket", null, 1f, Vector2(0f, -45f))
        super.onInitialize()
        getEventBus().addListener("rain", this)
    }

    override fun updateState(pDt: Long) {
        super.updateState(pDt)
        val t = pDt/1000f
        when (getStateId()) {
            IT_SEEMS, PLUCK -> {
                advanceTrack(0, t)
            }
        }
    }

    override fun onEvent(event: Any?) {
        // The cast is unchecked, so any event that is not an EventBus.Event throws
        // ClassCastException.
        onRainEvent(event as EventBus.Event)
    }

     override fun getTrackTimeScale(pTransitionIndex: Int, pAnimationName: String): Float {
        return if (pAnimationName in animations) animationScale else super.getTrackTimeScale(pTransitionIndex, pAnimationName)
    }

    fun onRainEvent(e: EventBus.Event) {
        // Only the "rain" type counts; other types are ignored.
        if (e.type() == "rain") {
            rainReceived = true
            addState(9, 0)
        }
    }

    override fun loadResources() {
        super.loadResources()
        loadItem("basket", "animation", 1f)
    }
}
