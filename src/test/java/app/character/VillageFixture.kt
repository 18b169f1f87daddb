package app.character

import android.os.Looper
import landscape.LandscapeContext
import landscape.LandscapeTaskFactory
import moment.Moment
import platform.Platform
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/**
 * A village built by the app's own classes for tests (under Robolectric): the village's load task
 * on a stand-in renderer's stage, loaded, attached, laid out and playing; [restart]: after a new
 * start of the app (the saved model read again), else loaded again in the same run. [advance] runs
 * the main looper, so the frames (16 ms each), the actors' scripts and delayed bus posts move on.
 */
class VillageFixture(
    season: String = "summer", width: Float = 800f, height: Float = 600f,
    moment: Moment = Moment(), restart: Boolean = true
) {
    val renderer = PixiRenderer()
    val stage = Stage(renderer)
    val context = LandscapeContext(renderer, moment)
    val landscape: LandscapePart

    val life: LifePart get() = landscape.life

    init {
        if (restart) {
            Platform.init(RuntimeEnvironment.getApplication())
            YoModel.load()
        }
        context.season.select(season)
        val load = LandscapeTaskFactory.create(context, NativeLandscapeIds.VILLAGE)
        load.start()
        advance(0)
        check(load.isSuccess) { "village load failed" }
        landscape = load.getLandscape() as LandscapePart
        landscape.attach(stage.root)
        landscape.layout(width, height)
        landscape.setPlay(true)
    }

    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    /** Runs frame by frame until [a] ends; its states (3 and repeats left out), [onFrame] after each frame. */
    fun states(a: ActorCommands, onFrame: () -> Unit = {}): List<Int> {
        val seen = mutableListOf<Int>()
        var t = 0L
        while (!a.isFinished && t < 900_000) {
            val s = a.getStateId()
            if (s != 3 && seen.lastOrNull() != s) seen.add(s)
            advance(16)
            t += 16
            if (!a.isFinished) onFrame()
        }
        assertTrue("still running: $seen", a.isFinished)
        return seen
    }

    /** Detaches and disposes the village and stops the renderer. */
    fun dispose() {
        if (!landscape.isDisposed) landscape.dispose()
        renderer.dispose()
    }
}
