/*
 * Checks the village's life layer on a fixture built per test. It covers how wind strength drives
 * the tree's and the overlay's storm clips, how rain reaches the weather bus after a delay and is
 * called off, how taps cycle grandpa's and the horse's skins, how the door answers taps, how a
 * position id is found near a point, and what detaching and disposing leave behind. Most tests
 * move time with the fixture's advance, so each wait in milliseconds moves the frames, scripts and
 * delayed posts on together; one test starts the main screen and reads the landscape from it
 * instead.
 */
package app.character

import app.grandpa.SceneController
import app.main.fragment
import app.main.startMain
import events.EventBus
import math.Vector2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.spine.SpineObject

@RunWith(RobolectricTestRunner::class)
class VillageLifeTest {
    /**
     * Holds only the fixture built last, so a test builds at most one village here; it stays null
     * in the test that starts the main screen.
     */
    private var village: VillageFixture? = null

    private fun build(season: String = "summer") = VillageFixture(season).also { village = it }

    @After
    fun tearDown() {
        // A second dispose of the landscape throws (see the last test), which is why the fixture's
        // own dispose checks isDisposed first.
        village?.dispose()
    }

    private fun treeAdd(v: VillageFixture) = treeAdd(v.life)
    /**
     * The overlay actor is found by its child name; the cast throws when the container has no
     * child of that name, so a test fails right here rather than later.
     */
    private fun treeAdd(life: LifePart) = life.container.getChildByName("tree_add_spn") as BaseActor

    @Test
    fun stormFollowsWindInTiers() {
        val v = build()
        val tree = v.life.treeSpineValue!!.state
        val add = (treeAdd(v).content as SpineObject).state

        // The asserted alphas fit strength = (speed / 15)², clamped to 1, with the alpha's sign
        // opposite to the wind's: 5 gives (5/15)² = 0.1111 and alpha -0.1111.
        v.context.setWindSpeed(5f)  // strength 0.11: below the first tier
        assertEquals(-0.1111f, tree.getCurrent(1)!!.alpha, 1e-3f)
        assertNull(add.getCurrent(0))
        assertEquals(1, treeAdd(v).direction)

        // Here (10/15)² = 0.4444, and with the wind's sign flipped, the alpha turns positive and
        // the overlay's direction turns from 1 to 2.
        v.context.setWindSpeed(-10f)  // strength 0.44: middle tier, facing the other way
        assertEquals(0.4444f, tree.getCurrent(1)!!.alpha, 1e-3f)
        assertEquals("autumn_storm_leaf2", add.getCurrent(0)!!.animationName)
        assertEquals(0.7167f, add.getCurrent(0)!!.timeScale, 1e-3f)
        assertEquals(2, treeAdd(v).direction)

        v.context.season.select("winter")
        // The season is changed first, so at full strength the overlay's clip name comes from the
        // winter set.
        v.context.setWindSpeed(20f)  // strength clamped to 1
        assertEquals(-1f, tree.getCurrent(1)!!.alpha, 1e-6f)
        assertEquals("winter_storm_snow3", add.getCurrent(0)!!.animationName)
        assertEquals(1.55f, add.getCurrent(0)!!.timeScale, 1e-4f)

        v.context.setWindSpeed(1f)  // calm: the storm clip stops looping and plays out
        assertFalse(add.getCurrent(0)!!.isLoop)
        v.context.setWindSpeed(20f)  // the same tier again: the storm starts over
        assertTrue(add.getCurrent(0)!!.isLoop)
    }

    @Test
    fun theWeatherServersStrongWindMakesTheTreesPlayTheirStorm() {
        // With wind 15, strength is (15/15)² = 1, the top tier, so the tree's alpha is -1; the
        // season is not fixed here, so either season's top clip is accepted.
        val win = startMain(wind = 15f).fragment.win
        val life = (win.getScreen().getMainController().getLandscapeView().landscape as LandscapePart).life
        assertEquals(-1f, life.treeSpineValue!!.state.getCurrent(1)!!.alpha, 1e-6f)
        val storm = (treeAdd(life).content as SpineObject).state.getCurrent(0)!!.animationName
        assertTrue(storm, storm in setOf("autumn_storm_leaf3", "winter_storm_snow3"))
    }

    @Test
    fun rainIsPostedOnceAfterEightSecondsAndCancelledWhenItStops() {
        val v = build()
        var heard = 0
        v.life.weatherEffects.subscribe("rain", object : EventBus.EventListener {
            override fun onEvent(event: Any?) { heard++ }
        })
        val weather = v.context.weather
        weather.current.precipitation.mode = "rain"
        // Applying the weather with the mode set to rain starts the delay before the rain post.
        weather.apply()
        v.advance(4000)
        // A second apply at 4 s, while rain is still on, must not queue a second post.
        weather.apply()
        v.advance(3900)
        assertEquals(0, heard)
        // At 12.1 s exactly one post has been heard: the repeated apply added none.
        v.advance(4200)
        assertEquals(1, heard)

        weather.apply()
        v.advance(2000)
        weather.current.precipitation.mode = "no"
        weather.apply()
        // The post from the apply at 12.1 s was due at 20.1 s; since the mode is no by then, that
        // post is cancelled and the count stays at 1 at 23.1 s.
        v.advance(9000)
        assertEquals(1, heard)

        v.landscape.detach()  // a detached village no longer hears the weather
        weather.current.precipitation.mode = "rain"
        weather.apply()
        // This is checked right after the apply with no advance, so the bus holds no rain event at
        // all while detached.
        assertFalse(v.life.weatherEffects.contains("rain"))
    }

    @Test
    fun tapsCycleSkinsInOrderOnlyWhileActive() {
        val v = build()
        val grandpa = v.life.grandpaActor
        val tap = PointerEvent(grandpa, 0f, 0f)
        // Each of the five taps is dispatched before the skin is read, so the list is the skin
        // after taps one to five in turn.
        val skins = (1..5).map { grandpa.onTap.dispatch(tap); grandpa.spineObject().skeleton.skin }
        assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "winter", "american"), skins)

        val horse = v.life.horseActor
        // The horse has four colours, so the fifth tap wraps back to white.
        val colors = (1..5).map { v.life.getColorCycleListener().onEvent(tap); horse.spineObject().skeleton.skin }
        assertEquals(listOf("white", "grey", "brown", "black", "white"), colors)

        // Once inactive, taps change neither skin and the landscape refuses commands, so command
        // returns false.
        v.life.setActive(false)
        grandpa.onTap.dispatch(tap)
        v.life.getColorCycleListener().onEvent(tap)
        assertEquals("american", grandpa.spineObject().skeleton.skin)
        assertEquals("white", horse.spineObject().skeleton.skin)
        assertFalse(v.landscape.command("fish"))
    }

    /**
     * Dispatches a tap on the door actor, with the same event shape that the skin test uses.
     */
    private fun tapDoor(v: VillageFixture) = v.life.doorController.getDoorActor().let { it.onTap.dispatch(PointerEvent(it, 0f, 0f)) }

    @Test
    fun aTapOnTheDoorOpensAndClosesItWithGrandpaHomeAndSendsHimInWhenOut() {
        val v = build()
        val door = v.landscape.house.door
        val sounds = v.life.spineManager.playedSounds
        tapDoor(v)
        // After 100 ms the door is open and one open sound has played, chosen from five numbered
        // files.
        v.advance(100)
        assertTrue(door.isOpen)
        assertEquals(1, sounds.size)
        assertTrue(sounds[0].matches(Regex("village/door_open_[1-5].ogg")))

        v.advance(2800)  // open_full, then idle_full twice: still open
        assertTrue(door.isOpen)
        assertEquals(1, sounds.size)
        // 3.4 s after the tap, the close sound has played, but the door still counts as open until
        // close_full ends.
        v.advance(500)  // close_full has begun
        assertTrue(sounds[1].matches(Regex("village/door_close_[1-5].ogg")))
        assertTrue(door.isOpen)
        v.advance(1000)  // close_full ended, idle plays out
        assertFalse(door.isOpen)
        v.advance(1000)
        // At 5.4 s the idle has played out, so the door controller reports its idle as complete.
        assertTrue(v.life.doorController.isIdleComplete())

        assertTrue(v.landscape.command("bucket"))
        val well = (v.life.grandpaActor.getScript() as SceneController).currentScript!!
        // Three seconds after the bucket command, grandpa is outside and visible, so the door tap
        // catches him on his way.
        v.advance(3000)  // out, on his way to the well
        assertTrue(v.life.grandpaActor.isVisible)
        tapDoor(v)
        // States are read frame by frame until the well script ends; state 2000 never shows up,
        // and the run ends with 500 and grandpa hidden.
        val seen = v.states(well)
        assertFalse(2000 in seen)  // never reaches the well
        assertEquals(500, seen.last())
        assertFalse(v.life.grandpaActor.isVisible)
    }

    @Test
    fun findPositionIdNearPicksTheNearestIdOnTheSide() {
        val v = build()
        // The same point gives a different id for each side value: 23 on side 2 and 5 on side 1,
        // within 100.
        assertEquals(23, v.life.findPositionIdNear(Vector2(300f, 60f), 2, 100f))
        assertEquals(5, v.life.findPositionIdNear(Vector2(300f, 60f), 1, 100f))
        assertEquals(0, v.life.findPositionIdNear(Vector2(300f, 60f), 1, 0f))
        // A point far outside the scene gives -1, meaning no id was found.
        assertEquals(-1, v.life.findPositionIdNear(Vector2(5000f, 60f), 2, 0f))
    }

    @Test
    fun detachLeavesNoActorsOrListenersAndASecondDisposeThrows() {
        val v = build()
        var heard = 0
        v.life.weatherEffects.subscribe("rain", object : EventBus.EventListener {
            override fun onEvent(event: Any?) { heard++ }
        })
        v.landscape.detach()
        // Detaching removes every actor from the life container, though the container itself is
        // kept.
        assertTrue(v.life.container.children.none { it is BaseActor })

        v.context.weather.current.precipitation.mode = "rain"
        v.context.weather.apply()
        assertFalse(v.life.weatherEffects.contains("rain"))
        // Wind and season changes after detaching must not reach the life layer; the 9 s advance
        // covers the 8 s rain delay, and no post arrives.
        v.context.setWindSpeed(15f)
        v.context.season.select("winter")
        v.advance(9000)
        assertEquals(0, heard)

        v.landscape.dispose()
        // Dispose throws IllegalStateException when it is called a second time.
        assertThrows(IllegalStateException::class.java) { v.landscape.dispose() }
    }
}
