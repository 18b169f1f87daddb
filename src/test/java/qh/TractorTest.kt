/*
 * Runs the "tractor" command in a VillageFixture and steps the village 16 ms at a time until the
 * tractor hides. Along the way it records the state arguments its TractorScript passes and the
 * village events that target the tractor.
 */
package qh

import app.character.VillageFixture
import events.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.Actor

@RunWith(RobolectricTestRunner::class)
class TractorTest {
    private var village: VillageFixture? = null

    @After
    fun tearDown() {
        village?.dispose()
    }

    @Test
    fun tractorDrivesTheRoadEndToEndAndTellsTheVillage() {
        val v = VillageFixture().also { village = it }
        val heard = mutableListOf<String>()
        val listener = object : EventBus.EventListener {
            override fun onEvent(event: Any?) {
                val e = event as EventBus.Event
                // Only events whose target actor is named "tractor" are kept, so other actors'
                // "appear" or "disappear" events are not counted.
                if (e.target?.actor?.name == "tractor") heard.add(e.name)
            }
        }
        for (name in listOf("appear", "disappear", "beware_road")) v.life.weatherEffects.subscribe(name, listener)
        val tractor = v.life.container.getChildByName("tractor") as Actor
        assertTrue(v.landscape.command("tractor"))
        val drive = tractor.getScript() as TractorScript
        val passed = mutableListOf<Int>()
        var t = 0L
        // The 60 s simulated cap ends the loop even if the tractor never hides, and the
        // assertFalse below then fails.
        while (tractor.isVisible && t < 60_000) {
            // While the script is in state 1, each new state argument is recorded once, however
            // many 16 ms steps it lasts.
            if (drive.getStateId() == 1 && passed.lastOrNull() != drive.getStateArg()) passed.add(drive.getStateArg())
            v.advance(16)
            t += 16
        }
        assertFalse(tractor.isVisible)
        // One more step after the tractor hides; isRunning below must still be true, so hiding
        // does not end the script.
        v.advance(16)
        // From the road's right end (22, off screen) to its left end (24), through every waypoint.
        assertEquals(listOf(21, 1, 23, 0, 5, 24), passed)
        assertEquals(listOf("beware_road", "appear", "disappear"), heard)
        assertTrue(drive.isRunning)
    }
}
