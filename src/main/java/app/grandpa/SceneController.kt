package app.grandpa

import app.character.LandscapePart
import app.character.LifePart
import app.character.VillageStyle
import app.character.style
import mood.Mood
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import script.SpineEvents
import kotlin.random.Random

/**
 * Grandpa's root script (LifePart gives it to him when the village attaches). It runs one
 * activity at a time as its child script: each start* command builds one and runs it at once.
 * With none running, grandpa rests in the house for a while, then [chooseNext] picks the next
 * activity by season, weather and mood.
 */
class SceneController(actor: Actor) : ActorScript(actor) {
    /** Grandpa's mood, handed to the activities that read it; drawn anew after each activity. */
    var mood = newMood()
        private set

    private var outfit: String? = null
    private var sleighActive = false
    private var restMs = 0L

    /** The running activity, or null while grandpa is home. */
    val currentScript: GrandpaScene? get() = childScript as? GrandpaScene
    val controller: GrandpaScene? get() = currentScript
    fun getCurrentActivity(): GrandpaScene? = currentScript

    /** A forced outfit ("holiday"); the skin follows it instead of the season. */
    fun setOutfit(value: String) {
        outfit = value
    }

    /** The skin activities put on grandpa (state 1002): the outfit, else "winter" in winter, else the region's everyday one. */
    fun getSkin(): String {
        val west = village().style().region() == VillageStyle.Region.WEST
        return outfit ?: if (season() == "winter") "winter" else if (west) "american" else "normal"
    }

    /** A new mood for what comes next. */
    fun refresh() {
        mood = newMood()
    }

    /** Level, energy and laziness at random; a winter hat in winter, else bare head or headband. */
    private fun newMood(): Mood {
        val hat = if (season() == "winter") Mood.Hat.WINTER_HAT else listOf(Mood.Hat.NAKED, Mood.Hat.HEADBAND).random()
        return Mood(Random.nextFloat(), Random.nextFloat(), Random.nextFloat(), hat)
    }

    // ------------------------------------------------------------------ the door and the horse

    /** True while an activity runs: a door tap then sends grandpa out or in. */
    fun isActive(): Boolean = currentScript != null

    /** Grandpa is in the house: hidden. */
    fun isInside(): Boolean = !actor.isVisible

    /** Grandpa is out of the house with no activity running, or sits in the horse's vehicle. */
    fun isBusy(): Boolean = sleighActive || !isInside()

    /** Grandpa comes out now: the next activity starts, replacing one that keeps him inside. */
    fun leave() = chooseNext()

    /** Grandpa goes home now: the running activity drops its plan and walks in at the door. */
    fun enter() {
        val a = currentScript ?: return
        a.clearQueue()
        a.queueState(14, 2)
        a.queueState(18)
        a.queueState(500)
        a.queueState(5)
        a.setState(3)
    }

    /** The horse may take grandpa (scenes 2..5) only while he is home and free. */
    val isAllowed: Boolean get() = currentScript == null && !sleighActive

    /** The horse scene asks for grandpa: the running activity stops so the scene can take him. */
    fun requestScene() {
        currentScript?.cancel()
    }

    /** While grandpa sits in the horse's cart or sleigh, no activity is chosen. */
    fun setSleighActive(value: Boolean) {
        sleighActive = value
        if (!value) {
            currentScript?.cancel()
            restMs = nextRest()
        }
    }

    /** Holds one looping animation (the sleigh seat) until something else runs. */
    fun playIdle(anim: String) {
        runActivity(GrandpaSingleAnimation(this, actor, anim, 0))
    }

    // ------------------------------------------------------------------ start commands

    fun startBench(variant: Int, flags: Int = 0) = runActivity(GrandpaBenchActor(this, actor, variant, mood, flags))

    fun startCup(flags: Int) = runActivity(GrandpaCoffee(this, actor, mood, flags))

    fun startSpade(flags: Int) = runActivity(GrandpaDigging(this, actor, mood, flags))

    /** Fetch with the dog (the village's dog; GrandpaDogPlay finds it itself). */
    fun startDogPlay(dog: Actor, flags: Int, onEnd: (ActivityResult) -> Unit) = runActivity(GrandpaDogPlay(this, actor, mood, flags), onEnd)

    /** Summer fishing; in winter the ice fishing scene. */
    fun startFishing() {
        if (season() == "winter") {
            startWinterFishing()
            return
        }
        runActivity(GrandpaFishing(this, actor, 0))
    }

    fun startSkating(flags: Int) = runActivity(GrandpaIceSkating(this, actor, mood, flags))

    fun startScythe() = runActivity(GrandpaMow(this, actor, mood, 0))

    fun startPainting(variant: Int, flags: Int = 0) = runActivity(GrandpaArtist.create(this, actor, variant, flags))

    fun startTambourine(flags: Int) = runActivity(GrandpaShaman(this, actor, mood, flags))

    /** A door mini-scene (0 fist, 3 gun, 4 peep, 5 candle peep) or chicken feeding (1). */
    fun startSingleAction(index: Int) = runActivity(GrandpaSingleAction(this, actor, index, 0))

    fun startBucket() = runActivity(WellScene(this, actor))

    fun startSwim(duck: Boolean) = runActivity(GrandpaSwimmingActor(this, actor, duck, mood))

    fun startMushroom(flags: Int) = runActivity(MushroomsScene(this, actor, mood, flags))

    fun startPigChase() = runActivity(PigPursuitScene(this, actor))

    /** Grandpa pulls the pig on a sled across the village. */
    fun startSleigh(flags: Int) = runActivity(GrandpaSledScene(this, actor, mood, flags))

    /** Workouts 1-4 (variant 0) or the press-plank-wheel routine (variant 1). */
    fun startWorkout(flags: Int) = runActivity(GrandpaWorkout(this, actor, (0..1).random(), mood, flags))

    /** The lotus routines (workout variant 2). */
    fun startYoga(flags: Int) = runActivity(GrandpaWorkout(this, actor, 2, mood, flags))

    fun startSnowman(flags: Int, onEnd: (ActivityResult) -> Unit) = runActivity(GrandpaSnowman.create(this, actor, mood, flags), onEnd)

    /** Debug: a turn at the door, then walks round the house again and again. */
    fun startTurns() = runActivity(GrandpaWalkAroundHouse(this, actor))

    /** Debug: the testbed (walks to waypoint 23 and stands; home-in with the pig pose). */
    fun runSequenceA() = runActivity(GrandpaTestbed(this, actor, mood, 0))

    private fun startWinterFishing() = runActivity(WinterFishingScene(this, actor, 0))

    fun startWander() = runActivity(GrandpaWander(this, actor, mood))

    // ------------------------------------------------------------------ running and choosing

    /** Runs [a] as grandpa's activity (the running one is cancelled); [onEnd] hears it finish. */
    fun runActivity(a: GrandpaScene, onEnd: ((ActivityResult) -> Unit)? = null) {
        runSubScript(a, object : SpineEvents.Listener {
            override fun onFinish(s: SpineEvents) {
                restMs = nextRest()
                refresh()
                onEnd?.invoke(ActivityResult(a))
            }
        })
    }

    /**
     * The next activity: in rain grandpa stays at the door (a mini-scene); in winter the winter
     * pastimes; else the summer ones, the lively ones in high mood and the quiet ones in low.
     */
    fun chooseNext() {
        val choices: List<() -> Unit> = when {
            isRaining() -> listOf({ startSingleAction(listOf(0, 3, 4, 5).random()) })
            season() == "winter" -> listOf({ startSkating(0) }, { startSnowman(0) {} }, { startFishing() }, { startSleigh(0) })
            mood.isHigh() -> listOf({ startTambourine(0) }, { startSwim(false) }, { startWorkout(0) }, { startSpade(0) }, { startScythe() }, { startDogPlay(life().dogActor, 0) {} }, { startPigChase() })
            mood.isLow() -> listOf({ startBench(listOf(0, 3).random()) }, { startCup(0) }, { startFishing() }, { startSingleAction(1) }, { startBucket() })
            else -> listOf({ startBench(listOf(0, 1, 2, 3).random()) }, { startCup(0) }, { startFishing() }, { startPainting(0) }, { startMushroom(0) }, { startWander() }, { startSingleAction(1) }, { startYoga(0) })
        }
        choices.random()()
    }

    override fun doStart() {
        restMs = nextRest()
        super.doStart()
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)
        if (childScript != null || sleighActive) return
        restMs -= dt
        if (restMs <= 0L) {
            restMs = nextRest()
            chooseNext()
        }
    }

    /** Grandpa rests 10..30 s in the house between activities. */
    private fun nextRest(): Long = 10_000L + (0 until 20_000).random()

    private fun village(): LandscapePart = actor.landscapeView.landscape as LandscapePart
    private fun life(): LifePart = village().life
    private fun season(): String = actor.landscapeView.context().season().value()
    private fun isRaining(): Boolean = actor.landscapeView.context().weather().current.precipitation.isRain()
}
