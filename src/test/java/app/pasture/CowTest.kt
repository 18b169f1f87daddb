/*
 * Runs the village landscape's life in a VillageFixture and checks the pasture cow: the cow
 * command, the spawner's timed arrivals, and the milk command that has grandma hold the cow. Cows
 * come from the spawner script on the cow actor. Its childScript is a SpineTimer while it waits, a
 * CowActor while a cow is out, and null with spawning off. The tests read the list from v.states
 * as the cow's state ids in order, and the block passed to it samples overlays or the milking
 * controller along the way. Positions count as matching a layout node within one unit.
 */
package app.pasture

import app.character.ActorCommands
import app.character.VillageFixture
import app.grandma.InteractableScript
import debug.DebugFlags
import grandma.ScriptGrandmaMilkCow
import math.Vector2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import script.SpineTimer

// common.Clock (the overlay timers) reads the simulated time.
@Config(instrumentedPackages = ["common"])
@RunWith(RobolectricTestRunner::class)
class CowTest {
    /**
     * Holds the last fixture built so that tearDown can dispose it even when a test fails midway.
     */
    private var village: VillageFixture? = null

    private fun build() = VillageFixture().also { village = it }

    @After
    fun tearDown() {
        village?.dispose()
        DebugFlags.disableSpawning = false
    }

    private fun spawner(v: VillageFixture) = v.life.cowActor.getScript() as CowSpawner

    /**
     * Position of a numbered node in the life's layout, used to check where the cow stands.
     */
    private fun node(v: VillageFixture, id: Int) = v.life.getLayoutHelper().node(id).position()


    @Test
    fun cowCommandBringsACowThatGrazesAndLeavesAfterThreeMinutes() {
        val v = build()
        assertTrue(v.landscape.command("cow"))
        val cow = spawner(v).childScript as CowActor
        val overlays = mutableSetOf<String>()
        // For each sample, track 1's name is kept up to its first underscore and track 2's name is
        // kept whole, so the set collects the overlay animations the cow played.
        val seen = v.states(cow) { overlays.add(cow.trackNames[1].substringBefore('_')); overlays.add(cow.trackNames[2]) }
        // In from a screen edge (1) or from beside 11 (15), slowed (0.6) for the pasture.
        assertTrue(seen.first() == 1 || seen.first() == 15)
        assertEquals(0.6f, cow.walkSpeed)
        // More than 180 s elapsed means the cow stayed at least the three minutes.
        assertTrue(cow.elapsedTime() > 180f)
        // It leaves by 32, behind the pasture; the spawner waits for the next cow.
        assertEquals(14, seen.last())
        assertTrue(cow.getPosition().distance(node(v, 32)) < 1f)
        assertTrue(overlays.containsAll(listOf("idle/tail", "pasture/default_head_pinching_grass")))
        // Once the cow has left, the spawner is back to waiting on a timer.
        assertTrue(spawner(v).childScript is SpineTimer)
    }

    @Test
    fun spawnerBringsACowAfterItsWaitUnlessSpawningIsOff() {
        val v = build()
        // At 24 900 the spawner is still waiting. By 35 100 in all (24 900 + 10 200) a cow is out,
        // so the wait ends somewhere between the two.
        v.advance(24_900)
        assertTrue(spawner(v).childScript is SpineTimer)
        v.advance(10_200)
        assertTrue(spawner(v).childScript is CowActor)
        assertTrue(v.life.cowActor.isVisible)

        // The first fixture is disposed here because build() replaces village, and tearDown would
        // then only dispose the second one.
        village!!.dispose()
        DebugFlags.disableSpawning = true
        val off = build()
        // The same 35 100 that brought a cow above brings none with spawning off.
        off.advance(35_100)
        assertNull(spawner(off).childScript)
    }

    @Test
    fun milkingHoldsTheCowBesideGrandmaThenLetsItGo() {
        val v = build()
        assertTrue(v.landscape.command("cow"))
        val cow = spawner(v).childScript as CowActor
        assertTrue(v.landscape.command("milk"))
        val milk = (v.life.grandmaActor.getScript() as InteractableScript).controller as ScriptGrandmaMilkCow
        var heldAt: Vector2? = null
        var releasedIn = ""
        val seen = v.states(cow) {
            // The cow's position is taken the first time it is in state 19 while the milking
            // controller is in state 2004.
            if (heldAt == null && cow.getStateId() == 19 && milk.getStateId() == 2004) heldAt = cow.getPosition()
            // Records the controller's state and sub-state at the first sample after the cow
            // leaves 19, which shows the moment grandma released it.
            if (heldAt != null && releasedIn == "" && cow.getStateId() != 19) releasedIn = "${milk.getStateId()}/${milk.getSubStateId()}"
        }
        assertEquals("2004/1", releasedIn)
        // Held 60 to the right of grandma's milking point (42) until she let it go: 1.5 s, then off to 31.
        assertTrue(heldAt!!.distance(node(v, 42).plus(Vector2(60f, 0f))) < 1f)
        val held = seen.indexOf(19)
        // Right after the hold, the cow goes through states 4 and 1 in that order.
        assertEquals(listOf(19, 4, 1), seen.subList(held, held + 3))
        assertEquals(14, seen.last())
    }
}
