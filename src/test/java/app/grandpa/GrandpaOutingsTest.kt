/*
 * Drives each of grandpa's outings end to end on a village fixture. A test sends a command through
 * the landscape and takes the scene controller's current script. It then steps the village in 16
 * ms frames until that script finishes, recording the states it passes through. The assertions
 * compare that sequence, or positions, sounds and attachments sampled in a per-frame hook, with
 * the expected route and outcome. Most tests end by checking that grandpa is back in state 500,
 * hidden, with no script left. Every fixture built is kept so that tearDown disposes of all of
 * them, including the extra villages the snowman test builds for later dates.
 */
package app.grandpa

import app.character.ActorCommands
import app.character.CharacterActor
import app.character.VillageFixture
import events.EventBus
import m5.JsonUtil
import math.Vector2
import moment.Moment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.Actor
import kotlin.math.roundToInt

/** Grandpa's activities of part 2, each started by its command on a running village. */
@RunWith(RobolectricTestRunner::class)
class GrandpaOutingsTest {
    /**
     * Every fixture made by build goes here, so tearDown disposes of all of them even when a test
     * builds several or fails partway through.
     */
    private val villages = mutableListOf<VillageFixture>()

    /**
     * The restart flag is passed through to the fixture; the snowman test uses false to load the
     * village again in the same run.
     */
    private fun build(season: String = "summer", now: Long = NOW, restart: Boolean = true) =
        VillageFixture(season, moment = Moment(now), restart = restart).also { villages.add(it) }

    @After
    fun tearDown() {
        villages.forEach { it.dispose() }
    }

    /**
     * The cast fails the test at once if grandpa's script is not a SceneController.
     */
    private fun script(v: VillageFixture) = v.life.grandpaActor.getScript() as SceneController

    private fun start(v: VillageFixture, command: String): GrandpaScene {
        // The landscape must accept the command, and the !! on the next line fails the test if the
        // command started no script.
        assertTrue(v.landscape.command(command))
        return script(v).currentScript!!
    }

    /**
     * State ids of 1000 and up carry an argument and are written as "id/arg", so id 2000 with
     * argument 3 becomes "2000/3". Lower ids appear bare, for example "14".
     */
    private fun id(a: ActorCommands) = if (a.getStateId() >= 1000) "${a.getStateId()}/${a.getStateArg()}" else "${a.getStateId()}"

    /** Runs the village frame by frame until [a] ends; the states seen after each frame, state 3 and repeats left out. */
    private fun states(v: VillageFixture, a: ActorCommands, maxMs: Long = 400_000, onFrame: () -> Unit = {}): List<String> {
        val seen = mutableListOf<String>()
        var t = 0L
        // The limit is simulated time, not wall time. The default 400 000 ms is 25 000 frames of
        // 16 ms.
        while (!a.isFinished && t < maxMs) {
            val s = id(a)
            // The state is sampled before the frame advances, so onFrame sees the same state. The
            // run 2001, 3, 2001 records "2001" only once: 3 is skipped, and the second 2001 then
            // equals the last entry.
            if (s != "3" && seen.lastOrNull() != s) seen.add(s)
            onFrame()
            v.advance(16)
            t += 16
        }
        // The message carries the states seen so far, so a timeout shows where the activity
        // stalled.
        assertTrue("still running: $seen", a.isFinished)
        return seen
    }

    /** The activity's own states (2000 up). */
    private fun own(seen: List<String>) = seen.filter { it.substringBefore('/').toInt() >= 2000 }

    /**
     * Layout node ids such as 33, 22 and 23 are positions the tests compare grandpa's x and z
     * against.
     */
    private fun node(v: VillageFixture, id: Int) = v.life.getLayoutHelper().node(id).position()

    private fun assertHome(v: VillageFixture, seen: List<String>) {
        // Home is the recorded state 500 as the last entry, with grandpa hidden and the controller
        // holding no script.
        assertEquals("500", seen.last())
        assertFalse(v.life.grandpaActor.isVisible)
        assertNull(script(v).currentScript)
    }

    @Test
    fun bucketFetchesWaterAtTheWellAndComesBack() {
        val v = build()
        val well = start(v, "bucket") as WellScene
        var at = Vector2()
        // The position is overwritten on every frame in 2000, so the last sample of that state is
        // the one kept.
        val seen = states(v, well) { if (well.getStateId() == 2000) at = well.getPositionXZ() }
        // Filtering to the three markers checks only their order, whatever other states come
        // between them.
        assertEquals(listOf("501", "2000/0", "500"), seen.filter { it in setOf("501", "2000/0", "500") })
        // indexOf gives -1 when "1" is missing, which lies outside 1 until the index of 2000/0, so
        // a missing state fails as well.
        assertTrue(seen.indexOf("1") in 1 until seen.indexOf("2000/0"))
        assertTrue(at.distance(node(v, 33)) < 1f)
        assertHome(v, seen)
    }

    @Test
    fun theDoorOpensWithItsSoundAsGrandpaGoesOutAndAgainAsHeComesIn() {
        val v = build()
        val well = start(v, "bucket")
        val door = v.landscape.house.door
        val open = mutableListOf<String>()
        // Each state is recorded once the first time the door is seen open during it. The door
        // must be open only while leaving (501) and coming back (500).
        states(v, well) { if (door.isOpen && id(well) !in open) open.add(id(well)) }
        assertEquals(listOf("501", "500"), open)
        assertFalse(door.isOpen)
        val sounds = v.life.spineManager.playedSounds.filter { it.startsWith("village/door_") }
        // A sound name is cut to the word after "village/door_" and before the next underscore, so
        // a name such as village/door_open_2 counts as "open".
        assertEquals(listOf("open", "close", "open", "close"), sounds.map { it.removePrefix("village/door_").substringBefore('_') })
    }

    @Test
    fun swimTestsTheWaterSwimsTheMoodsRoundsAndComesAshore() {
        val v = build()
        // Mood is lowered by 1 before the swim; the number of rounds is then derived from the
        // resulting energy.
        val mood = script(v).mood.also { it.add(-1f) }
        val swim = start(v, "swim") as GrandpaSwimmingActor
        val seen = states(v, swim)
        // Rounds are energy times 5, rounded and at least 1. Energy 0.3 gives 1.5, which rounds to
        // 2; energy 0.05 gives 0.25, which rounds to 0 and is raised to 1.
        val rounds = (mood.getEnergy() * 5f).roundToInt().coerceAtLeast(1)
        val round = listOf("2001", "2002", "2003", "2004", "2001", "2002", "2003", "2004")
        // Each round is two passes of 2001 to 2004, so two rounds expect 2 + 16 + 2 = 20 states.
        val expected = listOf("2007", "2000") + List(rounds) { round }.flatten() + listOf("2001", "2005")
        assertEquals(expected, own(seen).map { it.substringBefore('/') })
        assertHome(v, seen)
    }

    @Test
    fun happyDuckLeavesTheDoorSwimsAndComesHomeInAPlausibleTime() {
        val v = build()
        script(v).mood.add(1f)
        val duck = start(v, "duck") as GrandpaSwimmingActor
        var paddling = 0
        val jump = mutableListOf<Float>()
        // Paddling time grows by 16 ms per frame spent in 2012. Grandpa's x is logged on every
        // frame of the jump (2000).
        val seen = states(v, duck, maxMs = 300_000) {
            if (duck.getStateId() == 2012) paddling += 16
            if (duck.getStateId() == 2000) jump.add(v.life.grandpaActor.worldX)
        }
        // Out of the door, along the road to the water (11), the jump and the swims, then ashore.
        assertEquals(listOf("501", "11", "2000/0", "2012/350"), seen.dropWhile { it != "501" }.take(4))
        // The last three own states keep their arguments, so the paddle, swim and landing stages
        // are checked exactly.
        assertEquals(listOf("2012/350", "2013/90", "2015/0"), own(seen).takeLast(3))
        // Under 60 000 ms means fewer than 3750 frames spent in 2012.
        assertTrue("$paddling", paddling < 60_000)
        // Grandpa's x must grow by more than 1 between the first and last frame of the jump.
        assertTrue(jump.last() - jump.first() > 1f)
        assertHome(v, seen)
    }

    @Test
    fun mushroomPickingGoesOnForTwoMinutesWithTheBasket() {
        val v = build()
        val m = start(v, "mushroom") as MushroomsScene
        var basket = false
        val seen = states(v, m) { basket = basket || m.hasHandItems() }
        val picking = seen.takeWhile { it != "14" }
        assertTrue(picking.any { it == "2000/0" || it == "2001/0" })
        assertTrue(picking.all { it in setOf("2000/0", "2001/0", "11", "502") })
        assertTrue(basket && !m.hasHandItems())
        assertTrue(m.getElapsedTime() > 120f)
        assertHome(v, seen)
    }

    @Test
    fun pigChaseRunsTheRouteWithThePigAheadAndTakesThePigAway() {
        val v = build()
        val chase = start(v, "pig_chase") as PigPursuitScene
        val pig = v.life.pigActor
        var ahead = 0f
        var clip: String? = null
        val seen = states(v, chase) {
            // The sign is flipped unless facing is 2, so the value is positive when the pig is
            // ahead in the running direction. It is overwritten each frame, and the last frame of
            // 14 wins.
            if (chase.getStateId() == 14) ahead = (pig.worldX - v.life.grandpaActor.worldX) * (if (chase.getFacing() == 2) 1 else -1)
            if (chase.getStateId() == 14) clip = pig.spineObject().state.getCurrent(0)?.animationName
        }
        // The chase must consist of state 14 alone, with no walk or other state recorded.
        assertEquals(listOf("14"), seen)
        assertEquals("run", chase.getMoveType())
        assertEquals(200f, ahead, 1e-3f)
        assertEquals("run", clip)
        // Once the chase ends, the pig is taken off the stage.
        assertNull(pig.stage)
    }

    @Test
    fun pigIsBackForASecondChaseAndEachChaseRunsAlongX() {
        val v = build()
        // The chase runs along the road or across the pasture (picked at random): two chases, one on the pasture.
        var pasture = false
        var chase = 0
        // This reads as chase < 2 || (!pasture && chase < 12): at least two chases run, and more
        // follow, up to 12, until one reaches z > 400.
        while (chase < 2 || !pasture && chase < 12) {
            val pursuit = start(v, "pig_chase") as PigPursuitScene
            var onStage = true
            val xs = mutableListOf<Float>()
            states(v, pursuit) {
                // onStage latches false if the pig is off stage on any frame of the chase.
                if (pursuit.getStateId() == 14) onStage = onStage && v.life.pigActor.stage != null
                if (pursuit.getStateId() == 14) xs.add(v.life.grandpaActor.worldX)
                pasture = pasture || v.life.grandpaActor.worldZ > 400f
            }
            // One turn at most: the first leg goes to the waypoint nearest to where he comes in.
            val steps = xs.zipWithNext { a, b -> b - a }.filter { it != 0f }
            // Zero steps are dropped before signs are compared. The xs 0, 5, 10, 10, 7 give the
            // steps 5, 5, -3, which is one turn and passes.
            assertTrue(onStage && steps.zipWithNext { a, b -> (a > 0f) != (b > 0f) }.count { it } <= 1)
            chase++
        }
        assertTrue(pasture)
    }

    @Test
    fun sleighFromTheLeftNeverPassesTheRoadEndOnANarrowView() {
        // The view is made 320 wide so that the run-out past road end 22 is checked on a narrow
        // view.
        val v = VillageFixture("winter", width = 320f, moment = Moment(NOW)).also { villages.add(it) }
        // The sleigh starts at either edge; from the left it ends 100 past road end 22.
        for (i in 0 until 12) {
            val sled = start(v, "sleigh") as GrandpaSledScene
            // far starts at the start position and keeps the largest x reached during the ride.
            var far = v.life.grandpaActor.worldX
            val fromLeft = sled.getDirection() == 2
            states(v, sled) { far = maxOf(far, v.life.grandpaActor.worldX) }
            // A ride from the right still runs to its end before the next try, so the next command
            // starts from a finished script.
            if (!fromLeft) continue
            // From the left, the furthest x must be node 22 plus 100, within 1.
            assertEquals(node(v, 22).x + 100f, far, 1f)
            return
        }
        // This is reached only if all 12 rides came from the right.
        fail("no sleigh from the left")
    }

    @Test
    fun sleighPullsThePigOnTheSledAlongTheRoute() {
        val v = build("winter")
        val sled = start(v, "sleigh") as GrandpaSledScene
        val grandpa = v.life.grandpaActor.spineObject()
        var carried = false
        // The identity check requires the sled slot to hold the pig's own spine object on at least
        // one frame.
        val seen = states(v, sled) { carried = carried || grandpa.getSlotSkeleton("sled") === v.life.pigActor.spineObject() }
        assertEquals(listOf("15"), seen)
        assertTrue(carried)
        // Once the ride ends, the sled slot is empty again.
        assertNull(grandpa.getSlotSkeleton("sled"))
    }

    @Test
    fun workoutAndYogaRunTheirRoutineThenBreathOrEnd() {
        val v = build()
        val workout = start(v, "workout") as GrandpaWorkout
        var shown = true
        // shown latches false if grandpa is hidden on any frame of the routine's own states.
        val sets = own(states(v, workout) { if (workout.getStateId() >= 2000) shown = shown && v.life.grandpaActor.isVisible }).map { it.substringBefore('/') }
        assertTrue(shown)
        assertEquals("2003", sets.last())
        // With 2024 and the closing 2003 removed, the remaining states must match one of the two
        // routines exactly: no missing and no extra set.
        val done = sets.filter { it != "2024" && it != "2003" }.toSet()
        assertTrue(sets.toString(), done == setOf("2007", "2008", "2009", "2010") ||
            done == setOf("2000", "2001", "2002", "2004", "2005", "2006", "2011", "2012", "2013", "2014", "2015", "2023"))

        val yoga = start(v, "yoga") as GrandpaWorkout
        val poses = own(states(v, yoga)).map { it.substringBefore('/') }
        // 2021 is removed before the comparison, so it may or may not appear.
        assertEquals(setOf("2016", "2017", "2018", "2019", "2020", "2022"), poses.toSet() - "2021")
        assertTrue(poses.last() in setOf("2018", "2022"))
    }

    @Test
    fun snowmanIsBuiltInStagesAndStandsForAWeek() {
        val v = build("winter")
        val s = start(v, "snowman")
        val seen = states(v, s)
        // The five build stages must appear in order, with nothing else among the 2000 states.
        assertEquals(listOf("2000/0", "2000/1", "2000/2", "2000/3", "2000/4"), own(seen).filter { it.startsWith("2000/") })
        // The build time stored in the landscape's custom JSON is the fixture clock, NOW.
        assertEquals(NOW, JsonUtil.readLong(v.landscape.info().customJson, "snowman_build_timestamp", 0L))
        assertNotNull(v.life.container.getChildByName("snowman_spn") as Actor)

        // loaded again in the same run, after a new start, and after the week
        assertNotNull(build("winter", NOW + 6 * DAY, restart = false).life.container.getChildByName("snowman_spn"))
        // A fresh start six days later still shows the snowman, but eight days later it is gone.
        // The limit therefore lies between those two ages.
        assertNotNull(build("winter", NOW + 6 * DAY).life.container.getChildByName("snowman_spn"))
        assertNull(build("winter", NOW + 8 * DAY).life.container.getChildByName("snowman_spn"))
    }

    @Test
    fun winterFishingDrillsAHoleAndCatchesUntilThreeMinutesPass() {
        val v = build("winter")
        val f = start(v, "fish") as WinterFishingScene
        val catches = mutableSetOf<String>()
        val seen = own(states(v, f) {
            // The fish attachment is recorded in stage 5 on each frame, so every kind caught goes
            // into the set.
            if (f.getStateId() == 2000 && f.getStateArg() == 5) catches.add(v.life.grandpaActor.spineObject().getAttachment("fish"))
        })
        assertEquals(listOf("2000/0", "2000/1", "2000/2"), seen.take(3))
        assertEquals("2000/3", seen.last())
        // Between the first three stages and the final 2000/3, only stages 4, 5 and 6 may appear.
        assertTrue(seen.drop(3).dropLast(1).all { it in setOf("2000/4", "2000/5", "2000/6") })
        assertTrue(catches.all { it in setOf("fish_1", "fish_2", "fish_3", "gold_fish") })
        assertTrue(f.getElapsedTime() > 180f)
    }

    @Test
    fun wanderPlaysMiniScenesAndRainSendsHimHomeUnderTheUmbrella() {
        val v = build()
        // The wander is started on the controller directly rather than through a landscape
        // command.
        script(v).startWander()
        val w = script(v).currentScript as GrandpaWander
        // Twenty seconds pass before the rain event, so the wander is under way when it arrives.
        v.advance(20_000)
        v.life.weatherEffects.dispatch(EventBus.Event("rain", null))
        val seen = states(v, w)
        // State 18 is ignored, and everything before 1010/0 is dropped. From there the sequence
        // must be exact: 1010/0, then 14, then 1011/0, then home.
        assertEquals(listOf("1010/0", "14", "1011/0", "500"), seen.filter { it != "18" }.dropWhile { it != "1010/0" })
    }

    @Test
    fun sleighSeatLoopsItsIdleUntilTheHorseLetsGrandpaGo() {
        val v = build("winter")
        val s = script(v)
        s.setSleighActive(true)
        s.playIdle("sleigh/idle")
        val seat = s.currentScript as GrandpaSingleAnimation
        // After 30 s the seat is still in its single stage, looping sleigh/idle.
        v.advance(30_000)
        assertEquals("2000/0", id(seat))
        assertEquals("sleigh/idle", seat.currentAnims()[0])
        assertEquals(CharacterActor.HeadVariation.RANDOM_FORWARD, seat.getHeadVariation())
        s.setSleighActive(false)
        // Switching the sleigh off cancels the seat and clears the controller's script at once,
        // with no frame advanced.
        assertTrue(seat.isCancelled)
        assertNull(s.currentScript)
    }

    @Test
    fun turnsWalkRoundTheHouseOverAndOver() {
        val v = build()
        val walk = start(v, "turns") as GrandpaWalkAroundHouse
        val stops = mutableListOf<Int>()
        var t = 0
        // The loop stops after 12 stops or 300 000 ms, whichever comes first.
        while (stops.size < 12 && t < 300_000) {
            // The stop is recorded when state 1 starts at a node different from the previous stop.
            if (walk.getStateId() == 1 && stops.lastOrNull() != walk.getStateArg()) stops.add(walk.getStateArg())
            v.advance(16)
            t += 16
        }
        // Ten distinct nodes form the round, and 9 and 12 come again as the next lap begins.
        assertEquals(listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2, 9, 12), stops)
        assertFalse(walk.isFinished)
    }

    @Test
    fun commandAWalksTheTestbedTo23AndKeepsItStanding() {
        val v = build()
        val tb = start(v, "a") as GrandpaTestbed
        v.advance(90_000)
        assertFalse(tb.isFinished)
        // The testbed must stand within 1 of the point 100 to the right of node 23.
        assertTrue(tb.getPositionXZ().distance(node(v, 23).plus(Vector2(100f, 0f))) < 1f)
    }

    private companion object {
        /**
         * This is a fixed clock in epoch milliseconds, so timestamps in the tests are
         * reproducible.
         */
        const val NOW = 1_700_000_000_000L
        /**
         * 24 × 60 × 60 × 1000 = 86 400 000 ms.
         */
        const val DAY = 86_400_000L
    }
}
