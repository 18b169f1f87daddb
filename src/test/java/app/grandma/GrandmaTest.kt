/*
 * Tests grandma's scripts on a running village. It covers her coffee break and how rain cuts it
 * short, milking with the cow's bus events, posing on the bench for grandpa's painting, skin taps,
 * her idle choice between bench and coffee, and the two thinking pairs that tie her bench script
 * to grandpa's. Each test reads her current controller from her InteractableScript and follows its
 * state ids frame by frame with a local states helper, which, unlike the fixture's own helper,
 * reports sub-states from 2000 up and runs its callback before each frame instead of after.
 */
package app.grandma

import app.character.VillageFixture
import app.grandpa.GrandpaArtist
import app.grandpa.GrandpaBenchActor
import app.grandpa.SceneController
import app.thinking.AFirstThinking
import app.thinking.BFirstThinking
import app.thinking.ThinkingPair
import events.EventBus
import grandma.ScriptGrandmaMilkCow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.character.ActorCommands
import rs.lib.mp.pixi.PointerEvent

@RunWith(RobolectricTestRunner::class)
class GrandmaTest {
    /**
     * Only the last fixture built is kept, so each test here builds one village.
     */
    private var village: VillageFixture? = null

    private fun build() = VillageFixture().also { village = it }

    @After
    fun tearDown() {
        village?.dispose()
    }

    private fun script(v: VillageFixture) = v.life.grandmaActor.getScript() as InteractableScript

    /**
     * From 2000 up, the id also carries the sub-state, so for example 2002 with sub-state 2 reads
     * "2002/2"; ids below 2000 are the bare state.
     */
    private fun id(a: ActorCommands) = if (a.getStateId() >= 2000) "${a.getStateId()}/${a.getSubStateId()}" else "${a.getStateId()}"

    /** Runs the village frame by frame until [a] ends; its states as seen after each frame, repeats and the passing 3 and 18 (door wait) left out. */
    private fun states(v: VillageFixture, a: ActorCommands, maxMs: Long = 260_000, onFrame: () -> Unit = {}): List<String> {
        val seen = mutableListOf<String>()
        var t = 0L
        while (!a.isFinished && t < maxMs) {
            val s = id(a)
            // A repeat is compared after the ids are formed, so a change of sub-state alone counts
            // as a new entry.
            if (s != "3" && s != "18" && seen.lastOrNull() != s) seen.add(s)
            // The callback sees the state before the frame moves on, so a value it records belongs
            // to the frame just read.
            onFrame()
            // The default cap of 260 s in 16 ms steps fails the run through the assert below if
            // the script has not ended.
            v.advance(16)
            t += 16
        }
        assertTrue("still running: $seen", a.isFinished)
        return seen
    }

    @Test
    fun commandBRunsTheCoffeeBreakToItsEnd() {
        val v = build()
        assertTrue(v.landscape.command("b"))
        val coffee = script(v).controller as GrandmaCoffee
        // Command b runs the coffee break; after 500 the controller is cleared and grandma is
        // hidden.
        assertEquals(listOf("501", "11", "2002/0", "2002/2", "2002/1", "14", "500"), states(v, coffee))
        assertNull(script(v).controller)
        assertTrue(!v.life.grandmaActor.isVisible)
    }

    @Test
    fun rainCutsTheCoffeeShortAndSendsHerRunningHome() {
        val v = build()
        v.landscape.command("b")
        val coffee = script(v).controller as GrandmaCoffee
        v.advance(20_000)
        // Rain is sent straight over the bus 20 s into the break, without going through the
        // weather.
        v.life.weatherEffects.dispatch(EventBus.Event("rain", null))
        // The elapsed time is read at the rain, so the difference below measures only what is left
        // of the break.
        val t0 = coffee.elapsedTime()
        assertEquals(listOf("2002/2", "2002/1", "14", "500"), states(v, coffee))
        assertEquals("run", coffee.getMoveType())
        // From the rain on, only the sub-states 2 and 1, then 14 and 500, remain, walked at run
        // speed and in less than 30 of elapsedTime's units.
        assertTrue(coffee.elapsedTime() - t0 < 30f)
    }

    @Test
    fun milkCallsTheCowMilksAndLetsItGo() {
        val v = build()
        val heard = mutableListOf<String>()
        val listener = object : EventBus.EventListener {
            override fun onEvent(event: Any?) {
                val e = event as EventBus.Event
                // Each event is recorded as name, value and whether its payload is the same object
                // as its target.
                heard.add("${e.name}:${e.value}:${e.payload === e.target}")
            }
        }
        v.life.weatherEffects.subscribe("cow_init_milk", listener)
        v.life.weatherEffects.subscribe("cow_finish_milk", listener)
        assertTrue(v.landscape.command("milk"))
        val milk = script(v).controller as ScriptGrandmaMilkCow
        // The init event is sent during the command itself, before any frame, with value 2.
        assertEquals(listOf("cow_init_milk:2:true"), heard)
        var finishedAt = ""
        // The first frame that sees both events records grandma's id, so the cow is known to be
        // let go during 2004/1.
        val seen = states(v, milk) { if (finishedAt == "" && heard.size == 2) finishedAt = id(milk) }
        assertEquals(listOf("501", "15", "2004/0", "2004/2", "2004/1", "14", "500"), seen)
        assertEquals("2004/1", finishedAt)
        // The finish event carries value 0 and a payload that is not the target.
        assertEquals(listOf("cow_init_milk:2:true", "cow_finish_milk:0:false"), heard)
    }

    @Test
    fun monaPosesForGrandpasPainting() {
        val v = build()
        assertTrue(v.landscape.command("mona"))
        val bench = script(v).controller as GrandmaBench
        // The mona command also starts grandpa's artist activity, so both scripts run side by
        // side.
        assertTrue((v.life.grandpaActor.getScript() as SceneController).getCurrentActivity() is GrandpaArtist)
        val seen = states(v, bench)
        // posing: no idle clips; painted (7, 8), sync, 3 s, reaction (9), final sync; then leaves
        assertEquals(listOf("2000/0", "2000/7", "2000/8", "21", "4", "2000/9", "21", "2000/1", "14", "500"), seen.dropWhile { it != "2000/0" })
    }

    @Test
    fun aTapChangesGrandmasSkinWhileSheIsIdleButNotOnTheBench() {
        val v = build()
        val grandma = v.life.grandmaActor
        val skin = { grandma.spineObject().skeleton.skin }
        val idle = skin()
        grandma.onTap.dispatch(PointerEvent(grandma, 0f, 0f))
        assertNotEquals(idle, skin())

        assertTrue(v.landscape.command("mona"))
        val bench = script(v).controller as GrandmaBench
        // Up to 5000 frames (80 s) are advanced only while she has not yet reached state 2000 on
        // the bench; the later passes only skip.
        for (i in 0 until 5000) if (bench.getStateId() != 2000) v.advance(16)
        assertEquals(2000, bench.getStateId())
        val seated = skin()
        grandma.onTap.dispatch(PointerEvent(grandma, 0f, 0f))
        // A tap while she is seated on the bench leaves her skin unchanged, unlike the tap while
        // she was idle above.
        assertEquals(seated, skin())
    }

    @Test
    fun grandmaChoosesTheBenchOrCoffeeAfterARestAndRestsAgainAfter() {
        val v = build()
        val s = script(v)
        v.advance(9_000)
        // Nine seconds after the start she has no controller yet.
        assertNull(s.controller)
        v.advance(21_500)
        // By 30.5 s she has picked one of the two activities.
        val first = s.controller!!
        assertTrue(first is GrandmaBench || first is GrandmaCoffee)
        states(v, first)
        v.advance(9_000)
        // Her rest after the activity is long enough that 9 s later she has no controller again.
        assertNull(s.controller)
    }

    /** Grandpa on the bench (sleeping variant) and grandma on the bench, both seated. */
    private fun seated(v: VillageFixture): Pair<GrandpaBenchActor, GrandmaBench> {
        // Grandpa is started on the bench first, so his bench actor exists for the thinking pairs
        // to link to.
        val gs = v.life.grandpaActor.getScript() as SceneController
        gs.startBench(0, 1)
        val grandpa = gs.getCurrentActivity() as GrandpaBenchActor
        val s = script(v)
        // Grandma's bench script is built and run directly, not through a command, and the 3 s
        // advance lets both sit down.
        val bench = GrandmaBench(s, v.life.grandmaActor, 1, 1)
        s.runSubScript(bench)
        v.advance(3_000)
        return grandpa to bench
    }

    @Test
    fun aFirstPairWakesGrandpaInLockStepWithGrandpaBehind() {
        val v = build()
        val (grandpa, grandma) = seated(v)
        // Assigning the mix starts the pair at once: both ids change with no frame run in between.
        grandma.defaultMix = AFirstThinking(grandpa, grandma, ThinkingPair.StartMode.BOTH)
        assertEquals("2002/23|2000/3", id(grandpa) + "|" + id(grandma))
        val rounds = mutableListOf<String>()
        var t = 0
        // The loop runs while either script still has linked scripts, for up to 20 s, so it ends
        // when the pair lets go of both.
        while (t < 20_000 && (grandpa.linkedScripts().isNotEmpty() || grandma.linkedScripts().isNotEmpty())) {
            v.advance(16)
            t += 16
            val r = "${grandpa.getSubStateId()}|${grandma.getSubStateId()}"
            // A round is noted only while both are in their pair states, so in-between states are
            // not counted.
            if (grandpa.getStateId() == 2002 && grandma.getStateId() == 2000 && rounds.lastOrNull() != r) rounds.add(r)
            // On every frame grandma's worldZ stays at least 0.0099 above grandpa's, which is the
            // order the test name calls grandpa behind.
            assertTrue(grandma.actor.worldZ - grandpa.actor.worldZ >= 0.0099f)
        }
        // The sub-states advance in lock step, from 23|3 to 26|6, four rounds in all.
        assertEquals(listOf("23|3", "24|4", "25|5", "26|6"), rounds)
    }

    @Test
    fun bFirstPairStartsOnlyGrandmasNapAndGrandpaReactsWhenSheWakes() {
        val v = build()
        val (grandpa, grandma) = seated(v)
        val grandpaBefore = id(grandpa)
        // Building the pair in mode B starts it: grandma turns to 2000/10 while grandpa's id stays
        // as it was.
        BFirstThinking(grandpa, grandma, ThinkingPair.StartMode.B)
        assertEquals("2000/10", id(grandma))
        assertEquals(grandpaBefore, id(grandpa))
        val a = mutableListOf<String>()
        val b = mutableListOf<String>()
        var t = 0
        while (t < 60_000 && (grandpa.linkedScripts().isNotEmpty() || grandma.linkedScripts().isNotEmpty())) {
            // The ids of both are gathered separately, each with 3 and repeats left out, for up to
            // 60 s.
            id(grandpa).let { if (it != "3" && a.lastOrNull() != it) a.add(it) }
            id(grandma).let { if (it != "3" && b.lastOrNull() != it) b.add(it) }
            v.advance(16)
            t += 16
        }
        assertEquals(listOf("2000/10", "2000/11", "2000/12", "21"), b)
        // Grandpa only reacts at the end with 2002/7, after grandma's nap of sub-states 10 to 12,
        // and both finish in 21.
        assertEquals(listOf("2002/7", "21"), a.takeLast(2))
    }
}
