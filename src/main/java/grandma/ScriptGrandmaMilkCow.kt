package grandma

import app.grandma.GrandmaActor
import app.grandma.InteractableScript
import events.EventBus
import math.Vector2
import rs.lib.mp.gl.actor.Actor

/**
 * Grandma milks the cow at the pasture: she calls the cow with "cow_init_milk" (this script is its
 * payload: the cow comes to point [targetIndex] plus the pending offset, none then; the value is
 * the start flags, bit 1 placing both at once), walks there to stand 20 in front of it, milks until
 * rain or 180 s, lets the cow go with "cow_finish_milk" and walks home.
 */
class ScriptGrandmaMilkCow(
    controller: InteractableScript,
    actor: Actor,
    flags: Int = 0
) : GrandmaActor("grandma_milk", controller, actor, flags), EventBus.EventListener {
    val targetIndex = 42

    /** Indexed by the sub-state of 2004: 0 start, 1 end, 2 idle. */
    private val milkAnims = arrayOf("milk/start", "milk/end", "milk/idle")
    private var rainStarted = false
    private var cowHeld = false

    override fun setState(index: Int, childIndex: Int) {
        if (index < 2000) {
            super.setState(index, childIndex)
            return
        }
        setStateId(index)
        setSubStateId(childIndex)
        if (childIndex == 1) releaseCow()
        playAnimation(0, milkAnims[childIndex], false)
    }

    override fun chooseNextAction() {
        if (rainStarted || elapsedTime() > 180f) {
            addState(2004, 1)
            addState(14, 2)
            addState(18)
            addState(500)
            addState(5)
        } else {
            addState(2004, 2)
        }
    }

    override fun getStateName(state: Int): String = if (state == 2004) "ACTION" else super.getStateName(state)

    override fun onInitialize() {
        addState(1000)
        if (isSpawnMode(1)) {
            actor.setWorldPositionXZ(getNavGraph().node(targetIndex).position().plus(Vector2(0f, -20f)))
            actor.isVisible = true
        } else {
            addState(18)
            addState(501, 1)
            addState(13, -20)
            addState(15, targetIndex)
        }
        addState(2004, 0)
        super.onInitialize()
        eventBus.subscribe("rain", this)
        cowHeld = true
        eventBus.dispatch(EventBus.Event("cow_init_milk", this, startFlags, false, this))
    }

    override fun updateState(dt: Long) {
        super.updateState(dt)
        if (getStateId() == 2004) advanceTrack(0, dt / 1000f)
    }

    /** Rain (the only event listened to): the queued idle clips go, and she runs home. */
    override fun onEvent(event: Any?) {
        rainStarted = true
        removeStates { it.first == 2004 && it.second == 2 }
        addState(9)
    }

    override fun onRemove() {
        super.onRemove()
        eventBus.unsubscribe(this)
        releaseCow()
    }

    private fun releaseCow() {
        if (!cowHeld) return
        cowHeld = false
        eventBus.dispatch(EventBus.Event("cow_finish_milk", this))
    }
}
