/*
 * Brings the actor in at node 34 without inertia and lets it be interacted with. chooseNextAction
 * then queues a fixed chain of node commands that ends in a finish.
 */
package app.cat

import app.character.ActorCommands
import app.character.sceneActor
import rs.lib.mp.gl.actor.Actor

class WalkInBehavior(actor: Actor) : CatActor(actor) {
    init {
        setInteractive(true)
    }

    /**
     * Commands run in the order they are added, ending with (1011, 0) and the finish (5).
     */
    override fun chooseNextAction() {
        addCommand(1, 9)
        addCommand(1, 12)
        addCommand(1, 14)
        addCommand(1, 15)
        addCommand(1, 10)
        addCommand(1, 11)
        addCommand(1, 13)
        addCommand(1, 20)
        addCommand(1, 3)
        addCommand(1, 2)
        addCommand(1011, 0)
        addCommand(5, 0)
    }

    override fun doStart() {
        val idx = 34
        val node = landscape.getNode(idx)
        val worldNode = node.position()
        sceneActor.setWorldX(worldNode.toArray()[0])
        // The start is placed 2 units past the node's second coordinate.
        sceneActor.setWorldZ(worldNode.toArray()[1] + 2.0f)
        setState(1)
        setInertia(ActorCommands.Inertia.NO_INERTIA)
        stop()
        super.doStart()
    }
}
