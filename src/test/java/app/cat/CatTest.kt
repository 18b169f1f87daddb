package app.cat

import app.character.VillageFixture
import debug.DebugFlags
import events.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.Actor
import script.SpineEvents
import script.SpineTimer

@RunWith(RobolectricTestRunner::class)
class CatTest {
    private var village: VillageFixture? = null

    private fun build() = VillageFixture().also { village = it }

    @After
    fun tearDown() {
        village?.dispose()
        DebugFlags.catEnabled = true
    }

    private fun cat(v: VillageFixture) = v.life.container.getChildByName("cat") as Actor

    private fun scheduler(v: VillageFixture) = cat(v).getScript() as RandomActionScheduler

    /** Runs the village until [s] has finished (at most [maxMs]). */
    private fun runToEnd(v: VillageFixture, s: SpineEvents, maxMs: Long = 3_600_000) {
        var t = 0L
        while (!s.isFinished && t < maxMs) {
            v.advance(1000)
            t += 1000
        }
        assertTrue("still running after $t ms", s.isFinished)
    }

    private fun near(v: VillageFixture, node: Int) =
        v.life.getLayoutHelper().node(node).position().distance(cat(v).worldPositionXZ) < 1f

    private fun clip(v: VillageFixture) = cat(v).spineObject.state.getCurrent(0)?.animationName

    @Test
    fun schedulerWaitsCrossesTheRoadAndWaitsAgain() {
        val v = build()
        val delay = scheduler(v).childScript
        assertTrue(delay is SpineTimer)
        v.advance(24_900)
        assertSame(delay, scheduler(v).childScript)
        v.advance(10_200)
        val crossing = scheduler(v).childScript as RoadCrossingBehavior
        assertTrue(cat(v).isVisible)
        runToEnd(v, crossing)
        assertTrue(scheduler(v).childScript is SpineTimer)
    }

    @Test
    fun catCommandCrossingEndsWhenTheLastRouteIsDone() {
        val v = build()
        val appeared = mutableListOf<Any?>()
        v.life.weatherEffects.subscribe("appear", object : EventBus.EventListener {
            override fun onEvent(event: Any?) {
                appeared.add((event as EventBus.Event).target)
            }
        })
        assertTrue(v.landscape.command("cat"))
        val crossing = scheduler(v).childScript as RoadCrossingBehavior
        runToEnd(v, crossing)
        // Shown by its walk, the cat's crossing told the village it appeared.
        assertTrue(crossing in appeared)
        // The last route is the backyard's (15, 11): the crossing ends on one of its ends.
        assertTrue(near(v, 15) || near(v, 11))
        assertTrue(scheduler(v).childScript is SpineTimer)
    }

    @Test
    fun aCrossingStartsOnTheRouteOfItsEdge() {
        val v = build()
        scheduler(v).startRoad(1)
        assertTrue(scheduler(v).childScript is RoadCrossingBehavior)
        // Route 1 is (35, 8): the cat starts off screen on its line, not on the road (route 0, z 60).
        assertEquals(v.life.getLayoutHelper().node(35).position().y, cat(v).worldPositionXZ.y, 1f)
    }

    @Test
    fun bewareRoadSendsTheCrossingCatRunningOffTheRoad() {
        val v = build()
        scheduler(v).startRoad(0)
        val crossing = scheduler(v).childScript as RoadCrossingBehavior
        v.advance(3000)  // still on its first walk along the road (z 60), heading for +x
        assertTrue(v.landscape.command("tractor"))  // it sets off posting "beware_road"
        val states = mutableListOf(crossing.getStateId())
        while (states.last() != 1001 && states.size < 10) {
            v.advance(16)
            if (crossing.getStateId() != states.last()) states.add(crossing.getStateId())
        }
        // Start running, walk to the first road position 250 ahead (23) 20 off the road, stop.
        assertEquals(listOf(1002, 11, 1001), states)
        val p = cat(v).worldPositionXZ
        assertEquals(450f, p.x, 1f)
        assertEquals(80f, p.y, 1f)
    }

    @Test
    fun walkInAndWalkOutCommandsRunAndEnd() {
        val v = build()
        assertTrue(v.landscape.command("c"))
        val walkIn = scheduler(v).childScript as WalkInBehavior
        runToEnd(v, walkIn)
        assertTrue(near(v, 2))
        assertEquals("idle/yawns_in_profile", clip(v))
        assertTrue(scheduler(v).childScript is SpineTimer)

        assertTrue(v.landscape.command("cat_turns"))
        val walkOut = scheduler(v).childScript as WalkOutBehavior
        runToEnd(v, walkOut)
        // It ends with its third turn, facing +x beside the tree.
        assertEquals("walk/turn", clip(v))
        assertEquals(2, cat(v).direction)
        assertTrue(scheduler(v).childScript is SpineTimer)
    }

    @Test
    fun catRunsNoScriptWhenDisabled() {
        DebugFlags.catEnabled = false
        val v = build()
        assertNull(cat(v).getScript())
    }
}
