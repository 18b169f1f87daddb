package app.dog

import app.character.ActorCommands
import app.character.VillageFixture
import app.grandpa.GrandpaDogPlay
import app.grandpa.SceneController
import math.Vector2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import script.SpineTimer

@RunWith(RobolectricTestRunner::class)
class DogTest {
    private val villages = mutableListOf<VillageFixture>()

    private fun build() = VillageFixture().also { villages.add(it) }

    @After
    fun tearDown() {
        villages.forEach { it.dispose() }
    }

    private fun script(v: VillageFixture) = v.life.dogActor.getScript() as DogScript

    private fun node(v: VillageFixture, id: Int) = v.life.getLayoutHelper().node(id).position()

    /** Grandpa and grandma stay in: their scenes would call the dog away (dog_play) or over (appear). */
    private fun quiet(v: VillageFixture) {
        v.life.grandpaActor.getScript()!!.cancel()
        v.life.grandmaActor.getScript()!!.cancel()
    }

    /** Runs frame by frame until [a] ends or [until] holds; the states it passed (3 and repeats left out). */
    private fun states(v: VillageFixture, a: ActorCommands, maxMs: Long = 1_800_000, until: () -> Boolean = { false }): List<Int> {
        val seen = mutableListOf<Int>()
        var t = 0L
        while (!a.isFinished && t < maxMs) {
            val s = a.getStateId()
            if (s != 3 && seen.lastOrNull() != s) seen.add(s)
            if (until()) return seen
            v.advance(16)
            t += 16
        }
        assertTrue("still running: $seen", a.isFinished)
        return seen
    }

    @Test
    fun commandsDAndDogBringTheDogInAndTakeItOffAgain() {
        val v = build()
        quiet(v)
        for ((command, type) in listOf("d" to 0, "dog" to -1)) {
            assertTrue(v.landscape.command(command))
            val entrance = script(v).entrance as EntranceScript
            if (type >= 0) assertEquals(type, entrance.getStartType())
            val seen = states(v, entrance)
            // It wanders the frames, then leaves by an exit: 22 or 24 on the road, 32 behind the pasture.
            assertEquals(1, seen.last())
            assertTrue(listOf(22, 24, 32).any { entrance.getPosition().distance(node(v, it)) < 1f })
            assertTrue(script(v).childScript is SpineTimer)
        }
    }

    @Test
    fun eachEntranceRouteBringsTheDogToItsFirstFrame() {
        // Per start type: the states on the way in, and the frame it arrives at (node, x offset).
        val routes = listOf(
            Triple(listOf(2000, 2001, 2002), 0, 140f),
            Triple(listOf(2003, 2001, 2004, 1, 1000), 5, 0f),
            Triple(listOf(1, 1000), 5, 0f),
            Triple(listOf(1, 1000, 1, 1000), 5, 0f),
            Triple(listOf(1, 1000), 15, 0f)
        )
        for ((type, route) in routes.withIndex()) {
            val v = build()
            quiet(v)
            script(v).setMode(type)
            val dog = script(v).entrance as EntranceScript
            // The first idle stops the run: the dog has arrived.
            val seen = states(v, dog, 60_000) { dog.getStateId() == 1005 }
            assertEquals("route $type", route.first + 1005, seen)
            assertTrue(dog.getPosition().distance(node(v, route.second).plus(Vector2(route.third, 0f))) < 1f)
            assertTrue(v.life.dogActor.isVisible)
            assertEquals(2, v.life.dogActor.direction)
        }
    }

    @Test
    fun daySwipeKeepsTheDogInViewBesideTheFishingGrandpa() {
        val v = build()
        v.life.onTrackStart("daySwipe")
        v.advance(1000)
        assertTrue(script(v).childScript is DogInteraction)
        assertTrue(v.life.dogActor.isVisible)
        assertTrue(v.life.dogActor.worldPositionXZ.distance(node(v, 18).plus(Vector2(-180f, -10f))) < 1f)
    }

    /** Starts a game of fetch by the landscape's command, as often as it takes for one to run (up to 20 tries). */
    private fun play(v: VillageFixture): GrandpaDogPlay {
        val controller = v.life.grandpaActor.getScript() as SceneController
        for (i in 0 until 20) {
            assertTrue(v.landscape.command("dog_play"))
            (controller.currentScript as? GrandpaDogPlay)?.let { return it }
        }
        throw AssertionError("no game")
    }

    @Test
    fun twoGamesInARowEachHaveThrows() {
        val v = build()
        for (game in 0 until 2) {
            val play = play(v)
            val moves = mutableSetOf<Int>()
            states(v, play) { moves.add(play.getStateId()); false }
            assertTrue("game $game: $moves", moves.any { it in 2001..2003 })
        }
    }

    @Test
    fun dogPlayFetchesTheStickAndBringsItBack() {
        val v = build()
        // A game of sausages only (about 1 in 70) has no fetch: another game is played then.
        var seen = emptyList<Int>()
        for (game in 0 until 3) {
            val play = play(v)
            val dog = script(v).entrance as EntranceScript
            seen = mutableListOf()
            var t = 0L
            while (!play.isFinished && t < 900_000) {
                val s = dog.getStateId()
                if (s >= 1000 && seen.lastOrNull() != s) seen.add(s)
                v.advance(16)
                t += 16
            }
            assertTrue("game still running: $seen", play.isFinished)
            assertFalse(dog.isFetching())
            if (seen.any { it == 1007 || it == 1028 }) break
        }
        // Caught in the air (JUMP) or picked up after a throw over (TAKE_STICK), then put down by grandpa.
        val pick = seen.indexOfFirst { it == 1007 || it == 1028 }
        assertTrue(seen.toString(), pick >= 0 && seen.indexOf(1027) > pick)
    }
}
