/*
 * Runs a loop for one actor that alternates between waiting and playing scenes until the script is
 * disposed. On start it plays scene 7 or begins a random wait. When a wait ends, checkAutoPlay
 * picks the next scene, which runs as a HorseController script, and when that scene finishes,
 * startWalk begins another wait. Scenes 2 to 5 first check the grandpa actor's SceneController.
 */
package horse

import app.character.LandscapePart
import common.Clock
import debug.DebugFlags
import app.grandpa.SceneController
import rs.lib.mp.gl.actor.ActorScript
import script.SpineTimer
import script.SpineEvents
import rs.lib.mp.gl.actor.Actor
import kotlin.random.nextInt
import kotlin.random.Random

class VillageActor(private val spineActor: Actor) : ActorScript(spineActor) {
    private val landscapeView = spineActor.landscapeView
    private val life = (landscapeView.landscape as LandscapePart).life
    /**
     * Seeded with the current time plus this object's hash, so actors created at the same moment
     * usually draw different sequences.
     */
    private val random by lazy { Random(Clock.now() + hashCode()) }

    private val onWaitEnd = object : SpineEvents.Listener {
        override fun onFinish(event: SpineEvents) {
            checkAutoPlay()
        }
    }

    private val onSceneEnd = object : SpineEvents.Listener {
        override fun onFinish(event: SpineEvents) {
            startWalk()
        }
    }

    fun isInProgress(): Boolean {
        val controller = script as? HorseController ?: return false
        return controller.inProgress

    }

    fun isCloseToPlayer(): Boolean {
        val controller = script as? HorseController ?: return false
        if (!controller.inProgress) return false
        // Measures distance to the controller's home position in the XZ plane. Anything under 50
        // counts as close.
        val distance = controller.homePosition().distance(this.spineActor.worldPositionXZ)
        return distance < 50f
    }

    fun showScene(index: Int, isOnlyWinter: Boolean = false) {
        spineActor.whenReady {
            spineActor.cancelActions()

            var resolvedIndex = index
            // scenes 2..5 need the grandpa controller; without it fall back to scene 0 or 1
            when (resolvedIndex) {
                2, 3, 4, 5 -> {
                    val grandpaController = life.grandpaActor.script as SceneController
                    val isAllowed = grandpaController.isAllowed
                    if (!isAllowed) {
                        if (isOnlyWinter) {
                            // For winter-only requests the index stays at 2 to 5, and the scene is
                            // requested from the grandpa controller instead of being downgraded.
                            grandpaController.requestScene()
                        } else {
                            // For example, 2 and 4 become 0, while 3 and 5 become 1.
                            resolvedIndex %= 2
                        }
                    }
                }
            }

            runScript(HorseController(spineActor, resolvedIndex), onSceneEnd)
        }
    }

    fun showRandomScene(isOnlyWinter: Boolean = false) {
        // Only 0, 1 and 6 are drawn here, so this path never reaches the grandpa check in
        // showScene.
        val index = listOf(0, 1, 6).random()
        showScene(index, isOnlyWinter)
    }

    fun showSeasonalScene(isOnlyWinter: Boolean) {
        val season = this.landscapeView.context.season
        val index: Int
        if (season.id == "winter") {
            index = listOf(4, 5).random()
        } else {
            index = listOf(2, 3).random()
        }
        showScene(index, isOnlyWinter)
    }


    fun startWalk() {
        // nextInt over the inclusive range picks a delay from 60000 to 240000, counted by the
        // renderer's ticker.
        val timer = SpineTimer(random.nextInt(TIMEOUT))
        timer.useTicker(landscapeView.renderer.ticker)
        runScript(timer, onWaitEnd)
    }

    override fun doStart() {
        spineActor.onTap.add(life.getColorCycleListener())
        if (!DebugFlags.isAutoPlayDisabled) {
            // 30% chance to start with scene 7, otherwise wait first
            val ran = random.nextFloat()
            if (ran <= 0.3f) {
                showScene(7)
            } else {
                startWalk()
            }
        }
        super.doStart()
    }


    private fun checkAutoPlay() {
        // Stops a timer that finishes after disposal, or before start, from launching a scene.
        if (isDisposed || !isStarted) return
        if (DebugFlags.isAutoPlayDisabled) return

        if (DebugFlags.isRandomScene) {
            showRandomScene()
        } else {
            showScene(6)
        }
    }


    companion object {
        private val TIMEOUT = IntRange(60000, 240000)
    }

}
