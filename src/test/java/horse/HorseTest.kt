/*
 * Drives the village horse through the "horse" and "cart" landscape commands and checks the scenes
 * that the horse's VillageActor script runs. For each scene it checks the states a HorseController
 * passes, where the horse ends, and what the vehicle and grandpa do. Every village is made through
 * build, which records it so tearDown disposes each one, including the two made by the season
 * loop.
 */
package horse

import app.character.ActorCommands
import app.character.VillageFixture
import app.grandpa.GrandpaSingleAnimation
import app.grandpa.SceneController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.PointerEvent
import script.SpineTimer

// common.Clock (the overlay timers) reads the simulated time.
@Config(instrumentedPackages = ["common"])
@RunWith(RobolectricTestRunner::class)
class HorseTest {
    private val villages = mutableListOf<VillageFixture>()

    private fun build(season: String = "summer") = VillageFixture(season).also { villages.add(it) }

    @After
    fun tearDown() {
        villages.forEach { it.dispose() }
    }

    /**
     * The horse actor's script, cast to VillageActor; its childScript is the running scene, a
     * HorseController during a scene and a SpineTimer after it.
     */
    private fun brain(v: VillageFixture) = v.life.horseActor.getScript() as VillageActor

    /**
     * Position of a layout node by id, used to check where a scene left the horse.
     */
    private fun node(v: VillageFixture, id: Int) = v.life.getLayoutHelper().node(id).position()


    @Test
    fun horseCommandRunsAPastureSceneThenWaitsAndTapsCycleColoursOnce() {
        val v = build()
        val horse = v.life.horseActor
        assertTrue(v.landscape.command("horse"))
        val scene = brain(v).childScript as HorseController
        val overlays = mutableSetOf<String>()
        // Each call of the block records the part of the second track's name before '_', so
        // overlays collects the overlay animations that played during the scene.
        val seen = v.states(scene) { overlays.add(scene.trackNames[1].substringBefore('_')) }
        assertTrue(scene.elapsedTime() > 120f)
        assertTrue(overlays.toString(), "idle/tail" in overlays)
        // It heads off by the road (22) or behind the pasture (32).
        assertEquals(14, seen.last())
        assertTrue(listOf(22, 32).any { scene.getPosition().distance(node(v, it)) < 1f })
        assertTrue(brain(v).childScript is SpineTimer)

        // A second scene: the colour listener is still added once, so a tap is one step.
        assertTrue(v.landscape.command("horse"))
        // If the colour listener were added once per scene, each dispatch would step two colours
        // and the white, then grey, checks below would fail.
        val tap = PointerEvent(horse, 0f, 0f)
        horse.onTap.dispatch(tap)
        assertEquals("white", horse.spineObject().skeleton.skin)
        horse.onTap.dispatch(tap)
        assertEquals("grey", horse.spineObject().skeleton.skin)
    }

    @Test
    fun cartCarriesGrandpaAcrossInSummerAndTheSleighInWinter() {
        for ((season, name) in listOf("summer" to "cart", "winter" to "sleigh")) {
            val v = build(season)
            val grandpa = v.life.grandpaActor.getScript() as SceneController
            assertTrue(v.landscape.command("cart"))
            val scene = brain(v).childScript as HorseController
            val vehicle = v.life.container.getChildByName(name) as Actor
            // assertSame: grandpa's own skeleton object, not a copy, must sit in the vehicle's
            // "Grandpa" slot.
            assertSame(v.life.grandpaActor.spineObject(), vehicle.spineObject().getSlotSkeleton("Grandpa"))
            assertEquals("sleigh/idle", (grandpa.currentScript as GrandpaSingleAnimation).currentAnims()[0])
            val horse = v.life.horseActor
            val seen = v.states(scene) {
                // Through every state the vehicle keeps the horse's x and stays 1 behind it in z,
                // within 1e-3.
                assertEquals(horse.worldX, vehicle.worldX, 1e-3f)
                assertEquals(horse.worldZ - 1f, vehicle.worldZ, 1e-3f)
            }
            // Straight across to 150 beyond the road's far end, then the scene ends.
            assertEquals(listOf(11), seen)
            // The two pairs cover both directions of travel: 150 left of node 24 or 150 right of
            // node 22.
            assertTrue(listOf(24 to -150f, 22 to 150f).any { (id, dx) -> scene.getPosition().distance(node(v, id).plus(math.Vector2(dx, 0f))) < 1f })
            // Once the scene ends the vehicle is disposed and grandpa is left with no script.
            assertTrue(vehicle.isDisposed)
            assertNull(grandpa.currentScript)
        }
    }
}
