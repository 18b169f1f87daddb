package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

object ActorUtil {
    /** Orders the actor children of [container] by depth, the farthest (largest worldZ) first. */
    fun prepare(container: Container) {
        val children = container.children
        val actors = children.filterIsInstance<BaseActor>().sortedByDescending { it.worldZ }
        var i = 0
        for (index in children.indices) {
            if (children[index] is BaseActor) children[index] = actors[i++]
        }
    }
}
