/*
 * Tests ActorCommands and CharacterActor by running an actor inside a stub village part that
 * supplies an event bus, a two-waypoint nav graph and a door Spine object. Each test builds the
 * village, adds an actor to its container, starts a script with runScript, then ticks the stage in
 * 16 ms steps and checks the recorded states, positions, clips and visibility.
 */
package app.character

import events.EventBus
import landscape.Landscape
import landscape.LandscapeView
import landscape.Part
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

class ActorCommandsTest {
    /** A village part with a nav graph: waypoint 1 at x = 100, waypoint 2 at x = -200 (z = 0). */
    private class Village : Part(), ActorOwner {
        val door = SpineObject()
        override val actorBus = EventBus()
        override val actorNavGraph = NavGraph().apply {
            setNode(1, 100f, 0f)
            setNode(2, -200f, 0f)
        }
        override val actorContainer: Container get() = container
        override fun playDoor(name: String, timeScale: Float, add: Boolean): SpineTrackEntry? =
            door.setAnimation(0, name, false, add)
        override fun isDoorIdle() = true

        init {
            container.addChild(door)
        }
    }

    /**
     * The actor is loaded with no source and added to the village container, which run later ticks
     * as actor.parent.
     */
    private fun actorInVillage(village: Village = Village()): Actor {
        val view = LandscapeView(object : Landscape() {})
        view.rootPart.add(village)
        val actor = Actor(view)
        actor.name = "probe"
        actor.load(null)
        village.container.addChild(actor)
        return actor
    }

    /**
     * Only whole 16 ms ticks run: 5 seconds gives 312 ticks (4992 ms), 0.1 seconds gives 6.
     */
    private fun run(actor: Actor, seconds: Float) {
        repeat((seconds * 1000 / 16).toInt()) { actor.parent.stageTick(16) }
    }

    /** Plays one clip per state from 2000 up and records the states (state * 10 + arg). */
    private class Probe(actor: Actor) : ActorCommands("probe", actor) {
        val states = mutableListOf<Int>()
        var asked = 0

        override fun onInitialize() {
            queueState(2001)
            addAction(2002, 7)
            enqueue(2003)
            super.onInitialize()
        }

        override fun setState(state: Int, arg: Int) {
            if (state < 2000) {
                super.setState(state, arg)
                return
            }
            setCurrentState(state)
            // Packs state and argument into one number, so state 2002 with argument 7 records
            // 20027.
            states.add(state * 10 + arg)
            playAnimation(0, "idle/$state", false)
        }

        override fun updateState(dt: Long) {
            super.updateState(dt)
            // Probe clips advance by the tick in seconds, so 16 ms advances the track by 0.016.
            if (getCurrentState() >= 2000) advanceTrack(0, dt / 1000f)
        }

        override fun chooseNextAction() {
            asked++
            queueState(5)
        }
    }

    @Test
    fun queuedStatesRunInOrderThenStateThreeAsksForTheNext() {
        val actor = actorInVillage()
        val probe = Probe(actor)
        actor.runScript(probe)
        run(actor, 5f)
        // The states from queueState, addAction and enqueue run in that order before
        // chooseNextAction is asked once; states without an argument record 0.
        assertEquals(listOf(20010, 20027, 20030), probe.states)
        assertEquals(1, probe.asked)
        assertTrue(probe.isFinished)
    }

    @Test
    fun walkToNavPointArrivesAndTurnsFirstWhenTheDirectionChanges() {
        val actor = actorInVillage()
        actor.direction = 2
        val probe = object : ActorCommands("probe", actor) {
            override fun getTurnAnim(cur: String, next: String): Array<String> = arrayOf("walk/turn")
            override fun chooseNextAction() {}
        }
        probe.setSpeed(100f)
        actor.runScript(probe)
        probe.setState(1, 2)
        // After 0.1 seconds the turn clip plays and the actor is still at x 0, since it turns
        // before walking.
        run(actor, 0.1f)
        assertEquals("walk/turn", probe.trackNames[0])
        assertEquals(0f, actor.worldX, 0.01f)
        run(actor, 5f)
        assertEquals(1, actor.direction)
        assertEquals(-200f, actor.worldX, 0.01f)
        // Waypoint 2 lies at x -200, so facing goes from 2 to 1 and the walk ends in state 3.
        assertEquals(3, probe.getCurrentState())
    }

    @Test
    fun homeInPlaysTheBodyAndDoorClipsTogetherThenHidesTheActor() {
        val village = Village()
        val actor = actorInVillage(village)
        actor.direction = 1
        val person = object : CharacterActor("person", actor) {
            override fun chooseNextAction() = queueState(5)
        }
        person.queueState(500)
        actor.runScript(person)
        run(actor, 0.5f)
        // The body and door clips start as one linked pair and stay at the same track time.
        val (body, door) = person.linkedTracks().single()
        assertEquals("home_in", body.animationName)
        assertEquals("open_home_in", door.animationName)
        assertEquals(body.trackTime, door.trackTime, 0.001f)
        run(actor, 2f)
        // Two seconds later the actor is hidden, its script finished and the door back to idle.
        assertTrue(!actor.isVisible && person.isFinished)
        assertEquals("idle", village.door.state.getCurrent(0)?.animationName)
    }
}
