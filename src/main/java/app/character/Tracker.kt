package app.character

import rs.lib.mp.gl.actor.Actor

/** Keeps track of the village's actors while started. */
class Tracker(private val landscape: LandscapePart) {
    private var started = false

    fun start() {
        started = true
    }

    fun dispose() {
        started = false
    }

    /** The actors standing in the village now, or null when not tracking. */
    fun getActors(): List<*>? {
        if (!started) return null
        return landscape.life.container.children.filterIsInstance<Actor>()
    }
}
