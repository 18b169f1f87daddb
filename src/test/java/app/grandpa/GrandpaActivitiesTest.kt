/*
 * Starts each of grandpa's activities by its landscape command on a village fixture and follows
 * its scene to the end. The local run helper records the scene's states frame by frame, can send
 * rain over the village's bus at a chosen time, and asserts that the scene ended and grandpa is
 * hidden. Each test then checks the states from 2000 up that belong to the activity, the first and
 * last of them, and which ones may come between. The last two tests start the main screen to test
 * rain at a newly chosen location, and build several villages to test which activity grandpa
 * chooses by weather, season and mood.
 */
package app.grandpa

import app.character.LandscapePart
import app.character.VillageFixture
import app.main.fragment
import app.main.idle
import app.main.startMain
import app.main.weatherServer
import app.preload.paris
import events.EventBus
import location.LocationInfoCollection
import math.Vector2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import weather.CurrentWeatherServer

/** Grandpa's activities of part 1, each started by its command on a running village, and his idle choice. */
@RunWith(RobolectricTestRunner::class)
class GrandpaActivitiesTest {
    /**
     * A list rather than a single field, since one test builds four villages and each of them must
     * be disposed.
     */
    private val villages = mutableListOf<VillageFixture>()

    private fun village(season: String = "summer") = VillageFixture(season).also { villages.add(it) }

    @After
    fun tearDown() = villages.forEach { it.dispose() }

    private fun controller(v: VillageFixture) = v.life.grandpaActor.getScript() as SceneController

    private fun start(v: VillageFixture, command: String): GrandpaScene {
        assertTrue(v.landscape.command(command))
        // The command must be accepted and must set a current scene at once; the forced unwrap
        // fails the test if it sets none.
        return controller(v).currentScript!!
    }

    /**
     * Runs the village frame by frame until [a] ends, "rain" going round the village's bus at
     * [rainAtMs]: the states seen ("id", from 2000 up "id/arg"), state 3 and repeats left out.
     * Grandpa is hidden in the house at the end.
     */
    private fun run(v: VillageFixture, a: GrandpaScene, rainAtMs: Long = -1, onFrame: () -> Unit = {}): List<String> {
        val seen = mutableListOf<String>()
        var t = 0L
        while (!a.isFinished && t < 400_000) {
            // Rain is sent once, in the 16 ms frame whose window holds rainAtMs: 15000 falls in
            // the window 14992 to 15007. The default of -1 never matches, since t starts at 0.
            if (rainAtMs in t until t + 16) v.life.weatherEffects.dispatch(EventBus.Event("rain", null))
            // From 2000 up, the state is written as "id/arg", so a change of argument alone counts
            // as a new state.
            val s = if (a.getStateId() >= 2000) "${a.getStateId()}/${a.getStateArg()}" else "${a.getStateId()}"
            if (s != "3" && seen.lastOrNull() != s) seen.add(s)
            onFrame()
            v.advance(16)
            t += 16
        }
        assertTrue("still running: $seen", a.isFinished)
        // Every scene run here has to end with grandpa back inside and hidden.
        assertFalse(v.life.grandpaActor.isVisible)
        return seen
    }

    /**
     * Keeps only the activity's own states, 2000 and up, by reading the number before the slash.
     */
    private fun own(seen: List<String>) = seen.filter { it.substringBefore('/').toInt() >= 2000 }

    @Test
    fun bookIsReadOnTheBenchUntilRainClosesIt() {
        val v = village()
        val bench = start(v, "book") as GrandpaBenchActor
        val seen = run(v, bench, rainAtMs = 15_000)
        val own = own(seen)
        // Reading starts with sitting down and opening the book; every state until the closing
        // pair must be one of the reading moves.
        assertEquals(listOf("2000/0", "2002/16", "2002/18"), own.take(3))
        assertTrue(own.toString(), own.drop(2).dropLast(2).all { it in setOf("2002/18", "2005/0", "2003/0", "2004/0", "2002/21") })
        // The rain at 15 s closes the book and he gets up, then state 500 ends the scene.
        assertEquals(listOf("2002/17", "2001/0"), own.takeLast(2))
        assertEquals("500", seen.last())
    }

    @Test
    fun bookFrightLeavesHimOnTheBench() {
        val v = village()
        val layout = v.life.getLayoutHelper()
        var frightAt: Int? = null
        // A fright comes in about one leaf-through in sixteen; a reading lasts three minutes.
        for (i in 0 until 5) {
            val bench = start(v, "book") as GrandpaBenchActor
            run(v, bench) {
                // On each frame in state 2003 the nearest layout point to grandpa is stored, so a
                // later frame of the same fright overwrites it.
                if (bench.getStateId() == 2003) frightAt = layout.findNearestPoint(v.life.grandpaActor.worldPositionXZ, layout.ids)
            }
            if (frightAt != null) break
        }
        // The fright leaves him at layout point 34, the bench.
        assertEquals(34, frightAt)
    }

    @Test
    fun chickensAreFedAndHeGoesBackInAtTheDoor() {
        val v = village()
        // Single action 1 is the one this test expects to be the chicken feeding.
        controller(v).startSingleAction(1)
        val feed = controller(v).currentScript as GrandpaSingleAction
        var inAt: Vector2? = null
        // The elvis keeps the position from the first frame that shows state 500.
        val seen = run(v, feed) { if (feed.getStateId() == 500) inAt = inAt ?: v.life.grandpaActor.worldPositionXZ }
        assertEquals(listOf("2001/0"), own(seen))
        // He must be within 1 unit of layout node 2 when he goes in.
        assertTrue("$inAt", inAt!!.distance(v.life.getLayoutHelper().node(2).position()) < 1f)
    }

    @Test
    fun cupOfCoffeeOnTheBenchUntilRain() {
        val v = village()
        val cup = start(v, "cup") as GrandpaCoffee
        var carried = false
        // Records whether he held anything in hand on any frame, so the test can check that the
        // cup was both carried and put away.
        val seen = run(v, cup, rainAtMs = 30_000) { carried = carried || cup.hasHandItems() }
        val own = own(seen)
        assertEquals(listOf("2000/0", "2002/3"), own.take(2))
        // Between sitting down and getting up, only sub-states 1 to 3 of 2002 may come.
        assertTrue(own.toString(), own.drop(2).dropLast(1).all { it in setOf("2002/1", "2002/2", "2002/3") })
        assertEquals("2001/0", own.last())
        assertEquals("500", seen.last())
        assertTrue(carried && !cup.hasHandItems())
    }

    @Test
    fun spadeDigsThenRainSendsHimHome() {
        val v = village()
        val dig = start(v, "spade") as GrandpaDigging
        val seen = run(v, dig, rainAtMs = 20_000)
        val own = own(seen)
        // Digging starts with 2004/1 and then 2000/10, whatever its ending.
        assertEquals(listOf("2004/1", "2000/10"), own.take(2))
        // the rain ending (finish, shovel back), a deep hole's ending or the treasure
        assertTrue(own.toString(), own.last() == "2004/3" || own.any { it.startsWith("2006/") } || "2002/0" in own)
        assertEquals("500", seen.last())
        assertFalse(dig.hasHandItems())
    }

    @Test
    fun summerFishingCastsAndCatchesForThreeMinutes() {
        val v = village()
        val fishing = start(v, "fish") as GrandpaFishing
        val seen = run(v, fishing)
        val own = own(seen)
        // State 501 must come before the first cast, at an index of 0 or more.
        assertTrue(seen.indexOf("501") in 0 until seen.indexOf("2001/0"))
        assertEquals("2001/0", own.first())
        assertEquals("2002/0", own.last())
        // Between the first and last own states, only states 2003 to 2006 may come, with any
        // argument.
        assertTrue(own.toString(), own.drop(1).dropLast(1).all { it.substringBefore('/') in setOf("2003", "2004", "2005", "2006") })
        // The elapsed time must pass 180, the three minutes in the test name, so the run cannot
        // have ended early.
        assertTrue(fishing.getElapsedTime() > 180f)
        assertEquals("500", seen.last())
    }

    @Test
    fun skatingFiguresOnThePondForThreeMinutes() {
        val v = village("winter")
        val skating = start(v, "skating") as GrandpaIceSkating
        val seen = run(v, skating)
        val own = own(seen)
        assertEquals("2000/0", own.first())
        assertEquals("2000/1", own.last())
        assertTrue(own.toString(), own.drop(1).dropLast(1).all { it in setOf("2000/2", "2000/3", "2000/4", "2000/5") })
        assertTrue(skating.getElapsedTime() > 180f)
        assertEquals("500", seen.last())
    }

    @Test
    fun scytheMowsLinesUntilRain() {
        val v = village()
        val mow = start(v, "scythe") as GrandpaMow
        val seen = run(v, mow, rainAtMs = 40_000)
        // State 2003/5 may come at any point, so it is left out before the order is checked.
        val own = own(seen).filter { it != "2003/5" }
        assertEquals("2003/1", own.first())
        // The argument of the first mowing state is either 150 or 75.
        assertTrue(own[1] == "2000/150" || own[1] == "2000/75")
        assertEquals("2003/2", own.last())
        assertTrue(seen.indexOf("501") < seen.indexOf("2003/1"))
        assertEquals("500", seen.last())
        assertFalse(mow.hasHandItems())
    }

    @Test
    fun artistPaintsTheTreeInSixStrokes() {
        val v = village()
        val artist = start(v, "artist") as GrandpaArtist
        // The monalisa's walk2 is timed as the other walks.
        assertEquals(artist.getTrackTimeScale(0, "artist/summer_tree/walk2"), artist.getTrackTimeScale(0, "artist/monalisa/walk2"), 0f)
        val seen = run(v, artist)
        val own = own(seen)
        assertEquals("2000/6", own.first())
        assertEquals("2000/7", own.last())
        // The six strokes, 8 to 13, each come once and in order, since the filtered list must
        // equal that exact list.
        assertEquals((8..13).map { "2000/$it" }, own.filter { it.substringAfter('/').toInt() in 8..13 })
        assertTrue(seen.indexOf("501") < seen.indexOf("2000/6"))
        assertEquals("500", seen.last())
    }

    @Test
    fun tambourineDanceEndsWithAJoyJumpInTheRain() {
        val v = village()
        val shaman = start(v, "tamburin") as GrandpaShaman
        val mood = controller(v).mood
        val level = mood.level()
        // Rain at 1.5 s, early in the dance, gives the joy jump, 2000/4; state 2000/2 may or may
        // not come, so it is left out.
        val seen = run(v, shaman, rainAtMs = 1_500)
        assertEquals(listOf("2000/0", "2000/1", "2000/4"), own(seen).filter { it != "2000/2" })
        // The dance raises the mood by 0.5, capped at 1: a level of 0.7 ends at 1, one of 0.2 at
        // 0.7.
        assertEquals(minOf(1f, level + 0.5f), mood.level(), 1e-6f)
        assertEquals("500", seen.last())
    }

    @Test
    fun dogPlayThrowsWaitsForTheDogEachTimeThenPetsIt() {
        val v = village()
        var play: GrandpaScene? = null
        // The command is accepted but does not always start a game, so it is tried up to 20 times
        // until a scene is current.
        for (i in 0 until 20) {
            assertTrue(v.landscape.command("dog_play"))
            play = controller(v).currentScript
            if (play != null) break
        }
        val seen = run(v, play as GrandpaDogPlay)
        val own = own(seen)
        assertTrue(own.toString(), own.dropLast(1).all { it.substringBefore('/') in setOf("2001", "2002", "2003") })
        assertEquals("2004/0", own.last())
        // Each own state but the final petting is matched by one entry into state 19, one wait for
        // the dog per throw.
        assertTrue(seen.count { it == "19" } == own.size - 1)
        assertEquals("500", seen.last())
    }

    @Test
    fun rainAtANewlyChosenLocationSendsGrandpaHomeFromTheBench() {
        val win = startMain().fragment.win
        // The weather server is set to report rain for the new location before it is added and
        // selected.
        weatherServer!!.current[paris.id] = CurrentWeatherServer.Weather("rain", 0f)
        LocationInfoCollection.put(paris)
        val land = win.getScreen().getMainController().getLandscapeView().landscape as LandscapePart
        assertTrue(land.command("book"))
        val bench = (land.life.grandpaActor.getScript() as SceneController).currentScript as GrandpaBenchActor
        win.selectLocation(paris.id, false)
        // Up to 60 s is idled in 16 ms steps, and the idling stops once the bench scene ends.
        for (t in 0 until 60_000 step 16) if (!bench.isFinished) idle(16)
        assertTrue(bench.isFinished)
        assertFalse(land.life.grandpaActor.isVisible)
    }

    @Test
    fun idleGrandpaChoosesByWeatherSeasonAndMood() {
        fun next(v: VillageFixture): GrandpaScene {
            // Waits up to 120 s for grandpa to choose a scene on his own and fails through the
            // unwrap if he chooses none.
            var t = 0
            while (controller(v).currentScript == null && t < 120_000) {
                v.advance(16)
                t += 16
            }
            return controller(v).currentScript!!
        }
        val wet = village()
        // Only the mode is set here, with no apply, and the choice still has to go through the
        // door.
        wet.context.weather.current.precipitation.mode = "rain"
        val door = next(wet) as GrandpaSingleAction
        // In rain the single action has exactly one own state, from one of four possible actions.
        assertTrue(own(run(wet, door)).single().substringBefore('/') in setOf("2000", "2003", "2004", "2005"))

        val winter = next(village("winter"))
        // A winter village offers only winter activities.
        assertTrue(winter is GrandpaIceSkating || winter is GrandpaSnowman || winter is WinterFishingScene || winter is GrandpaSledScene)

        // Adding 1 to the mood, or -1 below, pushes it to the high or low end, and each end has
        // its own set of activities.
        val lively = village().also { controller(it).mood.add(1f) }
        val high = next(lively)
        assertTrue(high is GrandpaShaman || high is GrandpaSwimmingActor || high is GrandpaWorkout || high is GrandpaDigging ||
            high is GrandpaMow || high is GrandpaDogPlay || high is PigPursuitScene)

        val quiet = village().also { controller(it).mood.add(-1f) }
        val low = next(quiet)
        assertTrue(low is GrandpaBenchActor || low is GrandpaCoffee || low is GrandpaFishing || low is GrandpaSingleAction || low is WellScene)
    }
}
