/*
 * Places the actor at node 34 and queues, in doStart, the same stepping-back commands and states
 * that RoadCrossingBehavior uses from steps 3 and 2. chooseNextAction finishes the behavior
 * instead of adding any more actions.
 */
package app.cat

import app.character.sceneActor
import rs.lib.mp.gl.actor.Actor

class WalkOutBehavior(actor: Actor) : CatActor(actor) {
    init {
        setInteractive(true)
    }

    override fun chooseNextAction() = finish()

    override fun doStart() {
        setState(2)
        stop()
        val idx = 34
        val node = landscape.getNode(idx)
        val worldNode = node.position()
        sceneActor.setWorldX(worldNode.toArray()[0])
        sceneActor.setWorldZ(worldNode.toArray()[1])
        addCommand(1, 3)
        queueState(1017)
        addCommand(1000, 1)
        queueState(1018)
        addCommand(12, 90)
        addCommand(22, 9)
        addCommand(1000, 0)
        queueState(1016)
        addCommand(1000, 1)
        super.doStart()
    }
}
