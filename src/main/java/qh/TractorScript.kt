package qh

import app.character.ActorCommands
import app.character.life
import events.EventBus
import rs.lib.mp.gl.actor.Actor

/**
 * The tractor's script (LifePart's "tractor" command): hidden until [startDrive] drives it along
 * the village road, whose ends lie just off the screen. Shown and hidden, it reaches the village as
 * "appear" and "disappear" (the base posts them); as it sets off it posts "beware_road", so those
 * on the road step aside and those on the bench look up.
 */
class TractorScript(actor: Actor) : ActorCommands("tractor", actor) {
    private var driving = false

    /** Drives towards [direction] (1: -x, from the right end of the road; 2: +x), end to end. */
    fun startDrive(direction: Int) {
        val road = if (direction == 1) life.positionIdsList.reversed() else life.positionIdsList
        actor.setWorldPositionXZ(navGraph.node(road.first()).position())
        setDirection(direction)
        actor.isVisible = true
        clearCommands()
        for (id in road.drop(1)) postCommand(1, id)
        driving = true
        eventBus.post(EventBus.Event("beware_road", this))
        setState(3)
    }

    /** With the road driven, the tractor is hidden again and waits for the next drive. */
    override fun chooseNextAction() {
        if (!driving) return
        driving = false
        actor.isVisible = false
    }
}
