/*
 * Runs a scene in which the character walks to a bench or is placed there, sits with a cup of
 * coffee and plays random coffee idles, then stands up and leaves. Scene-specific states 2000 SIT,
 * 2001 GETUP and 2002 ACTION are handled here, and lower state codes go to GrandpaScene.
 * chooseNextAction keeps queueing ACTION until rain arrives or 180 seconds pass, then queues
 * getting up and leaving. A "rain" event from the event bus sets hasRain, drops queued ACTION
 * states and queues state 9. A separate cup actor loaded in loadResources blends its walking
 * animation by the character's speed.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.landscape
import debug.DebugFlags
import events.EventBus
import kotlin.math.max
import kotlin.math.min
import math.Vector2
import mood.Mood
import rs.core.log
import rs.lib.mp.spine.SpineObject

/**
 * Listens for "rain" on the event bus from onInitialize until onRemove.
 */
class GrandpaCoffee(controller: SceneController, actor: Actor, private val mood: Mood, variant: Int = 0) : GrandpaScene("grandpa_coffee", controller, actor, variant),
    EventBus.EventListener {
    private var hasRain = false
    private val coffeeAnims: Array<String>
    private var cupActor: Actor? = null
    private var cupVisible = false
    /**
     * Playback rate for the coffee animations, the inverse of timeFactor; with a timeFactor of 2
     * they play at half speed.
     */
    private var invDuration: Float

    init {
        this.invDuration = 1f / this.timeFactor()
        this.coffeeAnims = arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")
        this.setAllowRun(false)
        this.setScaleFactor(0.65f)
        // The partner is added to nearbyActors so separateNearby in updateState keeps the two
        // apart while on the bench.
        this.nearbyActors.add(this.landscape().partner())
    }

    private fun getCupSpineObject(): SpineObject? {
        return this.cupActor?.spineObject()
    }

    /**
     * Track 0 loops "idle" and track 1 loops "idle_walk" at alpha 0, so the walk pose stays hidden
     * until updateState raises that alpha with the character's speed.
     */
    private fun setupCupAnimations() {
        this.getCupSpineObject()?.defaultMix = 0.5f
        this.getCupSpineObject()?.setAnimation(0, "idle", true)
        this.getCupSpineObject()?.setAnimation(1, "idle_walk", true)?.alpha = 0f
    }

    /**
     * The pair's first value is the queued state code, so only queued ACTION entries match.
     */
    private fun isActionState(it: Pair<Int, Int>): Boolean {
        return it.first == 2002
    }

    /**
     * The early return stops a repeated call from attaching a second cup or removing one that is
     * not there.
     */
    private fun setCupVisible(value: Boolean) {
        if (value == this.cupVisible) {
            return
        }
        this.cupVisible = value
        if (value) {
            this.attachItemToHand(1, 0, "cup_of_coffee", null, 1f, Vector2(10f, 0f), Vector2(0f), 0f)
        } else {
            this.removeItem("cup_of_coffee")
        }
    }

    override fun changeState(state: Int, value: Int) {
        if (DebugFlags.verbose) {
            if (isLogged) {
                log("===" + actor.name + ".setState(" + this.getStateName(state) + ", " + value + ")")
            }
        }
        if (state < 2000) {
            super.changeState(state, value)
            return
        }
        // State and value are stored before the switch, so stateValue() below reads the value
        // passed in this call.
        this.storeState(state)
        this.setStateValue(value)
        when (state) {
            2001 -> {
                this.setCupVisible(true)
                this.playAnimation(0, this.coffeeAnims[0], false, false, true)
                return
            }
            2000 -> {
                this.playAnimation(0, this.coffeeAnims[0], false)
                return
            }
            2002 -> {
                this.setCupVisible(false)
                // stateValue indexes coffeeAnims. chooseNextAction passes nextIntBetween(1, 4), and
                // onInitialize passes 3, idle_sniff.
                this.playAnimation(0, this.coffeeAnims[this.stateValue()], false)
                return
            }
            else -> {
                return
            }
        }
    }

    override fun getWalkRotation(walkAnim: String, z: Boolean): String? {
        // Only the bench animation is special-cased: it faces "rotation/0" when z is true and gets
        // no walk rotation otherwise.
        if (walkAnim != this.coffeeAnims[0]) {
            return super.getWalkRotation(walkAnim, z)
        } else if (z) {
            return "rotation/0"
        } else {
            return null
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Repeating bench_sit blends in 0.1 s, and switching into bench_sit or idle_sniff snaps
        // with no blend.
        if (cur == next && cur == this.coffeeAnims[0]) {
            return 0.1f
        } else if (listOf(this.coffeeAnims[0], this.coffeeAnims[3]).contains(next)) {
            return 0f
        } else {
            return super.getMixDuration(cur, next)
        }
    }

    override fun chooseNextAction() {
        // Either rain or more than 180 seconds of elapsed time ends the idles; ACTION then gets a
        // random index into coffeeAnims, skipping bench_sit at index 0.
        if (!this.hasRain && !(this.elapsedTime() > 180f)) {
            this.enqueueState(2002, this.sceneRandom().nextInt(1, 4))
        } else {
            // Leaving starts with GETUP, which shows the cup again, followed by the base states 14
            // (value 2), 18, 500 and 5.
            this.queueState(2001)
            this.enqueueState(14, 2)
            this.queueState(18)
            this.queueState(500)
            this.queueState(5)
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "SIT"
            2001 -> "GETUP"
            2002 -> "ACTION"
            else -> super.getStateName(state)
        }
    }

    override fun onRemove() {
        // The cup actor is disposed and the listener removed here, ending the subscription made in
        // onInitialize.
        this.cupActor?.dispose()
        this.removeItem("cup_of_coffee")
        eventBus().unsubscribe(this)
        super.onRemove()
    }

    override fun onInitialize() {
        this.enqueueState(1001, 0)
        this.enqueueState(1002, 0)
        // The seat point uses the bench layout's x for this actor and a fixed 65 on the second
        // axis; it is both the teleport offset and the walk target.
        var helpPoint = Vector2(this.landscape().benchLayout().seatX(this.actor), 65f)
        // With flag 1 the character is placed straight at waypoint 34 offset by the seat point;
        // otherwise states 12 and 13 receive the seat coordinates and state 11 gets waypoint 34.
        if (this.hasFlag(1)) {
            var pos = waypoints().find(34).position()
            this.actor.setWorldPositionXZ(pos.add(helpPoint))
        } else {
            this.queueState(18)
            this.queueState(501)
            // Only when the mood wants to smoke and the hands are empty is state 1009 queued
            // before the walk.
            if (this.mood.wantsToSmoke() && !this.hasHandItems()) {
                this.enqueueState(1009, 0)
            }
            this.enqueueState(12, helpPoint.coords()[0].toInt())
            this.enqueueState(13, helpPoint.coords()[1].toInt())
            this.enqueueState(11, 34)
        }
        // After arriving, the character sits and then plays idle_sniff, index 3, as the first
        // action.
        this.enqueueState(2000, 0)
        this.enqueueState(2002, 3)
        this.setCupVisible(true)
        super.onInitialize()
        eventBus().subscribe("rain", this)
    }

    override fun updateState(ms: Long) {
        super.updateState(ms)
        val dt = ms / 1000f
        if (this.currentState() in 2000..2002) {
            this.updateTrack(0, dt)
            this.separateNearby(dt)
        }
        var cupEntry = this.getCupSpineObject()?.state?.getCurrent(1)
        // Cup walk-track alpha is speed divided by 1.5, clamped to 0..1: speed 0.75 gives 0.5, and
        // any speed of 1.5 or more gives 1.
        cupEntry?.alpha = min(max(this.motion().speed() / 1.5f, 0f), 1f)
    }

    override fun onEvent(o: Any?) {
        // Every event is cast to EventBus.Event and handed to onRainEvent, which checks the type.
        this.onRainEvent(o as EventBus.Event)
    }

    override fun getTrackTimeScale(state: Int, name: String): Float {
        return if (this.coffeeAnims.contains(name)) this.invDuration else super.getTrackTimeScale(state, name)
    }

    // Rain ends the coffee break: queued actions are dropped
    fun onRainEvent(event: EventBus.Event) {
        if (event.type() == "rain") {
            this.hasRain = true
            this.removeQueuedStates { it -> this.isActionState(it) }
            this.queueState(9)
        }
    }

    override fun loadResources() {
        super.loadResources()
        // The callback passed to loadSpineActor runs setupCupAnimations on the cup actor stored
        // here.
        this.cupActor = loadSpineActor("cup_of_coffee", "idle", 1f) {
            this.setupCupAnimations()
        }
    }

    companion object
}
