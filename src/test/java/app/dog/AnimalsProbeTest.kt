package app.dog

import app.character.ActorCommands
import app.character.VillageFixture
import app.pasture.CowSpawner
import horse.VillageActor
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import script.SpineEvents

@RunWith(RobolectricTestRunner::class)
class AnimalsProbeTest {
    private var village: VillageFixture? = null
    @After fun tearDown() { village?.dispose() }

    private fun trace(v: VillageFixture, tag: String, get: () -> SpineEvents?, maxMs: Long) {
        var t = 0L
        var last = ""
        var s0: SpineEvents? = null
        while (t < maxMs) {
            val s = get()
            if (s !== s0) { println("$tag t=$t script=${s?.javaClass?.simpleName}"); s0 = s; last = "" }
            if (s is ActorCommands) {
                val a = s.actor
                val id = "${s.getStateName(s.getStateId())}(${s.getStateArg()}) vis=${a.isVisible}"
                if (id != last) { println("$tag t=$t $id x=${a.worldX} z=${a.worldZ} clip=${s.trackNames[0]} q=${s.hasQueuedStates()}"); last = id }
            }
            v.advance(16); t += 16
        }
    }

    @Test fun horse() {
        val v = VillageFixture().also { village = it }
        v.landscape.command("horse")
        trace(v, "horse", { v.life.horseActor.getScript()!!.childScript }, 300_000)
    }

    @Test fun cart() {
        val v = VillageFixture().also { village = it }
        v.landscape.command("cart")
        trace(v, "cart", { v.life.horseActor.getScript()!!.childScript }, 200_000)
    }

    @Test fun cow() {
        val v = VillageFixture().also { village = it }
        v.landscape.command("cow")
        trace(v, "cow", { v.life.cowActor.getScript()!!.childScript }, 300_000)
    }

    @Test fun dog() {
        val v = VillageFixture().also { village = it }
        for (t in 0..4) {
            (v.life.dogActor.getScript() as DogScript).setMode(t)
            trace(v, "dog$t", { v.life.dogActor.getScript()!!.childScript }, 60_000)
        }
    }
}
