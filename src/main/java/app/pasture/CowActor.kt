/*
 * Drives one cow on the pasture as a state-driven actor: states below 1000 go to the base
 * ActorCommands, while states 1000 to 1006 add turning, stepped grazing walks and a slow-walk
 * entry. Track 0 carries the body animation. Each change of it through startTrack arms or clears
 * two timer slots, which updateState polls through runBehavior(2) to play random tail clips on
 * track 1 and head grazing on track 2. chooseNextAction picks the next routine unless a milking
 * sequence, opened and closed by two EventBus events, holds the cow. onInitialize places the cow
 * by start type and registers for those events.
 */
package app.pasture

import rs.lib.mp.gl.actor.Actor
import common.Clock
import debug.DebugFlags
import direction.oppositeDirection
import events.EventBus
import grandma.ScriptGrandmaMilkCow
import math.MathUtils
import math.Vector2
import app.character.life
import app.character.elapsedTime
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import util.WeightedPicker
import app.character.ActorCommands
import kotlin.random.Random

class CowActor(actor: Actor, private var startType: Int) : ActorCommands("cow", actor, 0, null), EventBus.EventListener {
    /**
     * True from "cow_init_milk" until "cow_finish_milk"; while set, chooseNextAction queues
     * nothing.
     */
    private var milking = false
    /**
     * Slot 0 times overlay track 1 (tail clips) and slot 1 times track 2 (head grass); a timestamp
     * of 0 means the slot is disarmed.
     */
    private val timers = Array(2){ _ -> CooldownSlot(0f, 0L) }
    /**
     * Indices 0 and 1 are the two step clips for track 0, 2 is the looping grass clip for track 2,
     * 4 is played by state 1005, and 5 to 8 are the tail clips for track 1.
     */
    private val animations = arrayOf(
        "pasture/default_1_step",
        "pasture/default_2_step",
        "pasture/default_head_pinching_grass",
        "idle/head_moo",
        "idle/head_up",
        "idle/tail_1",
        "idle/tail_2",
        "idle/tail_3",
        "idle/tail_4"
    )
    init {
        scaleFactor = 1f
        speed = 100f
        setRunSpeed(1.333f)
        walkAnimScale = 1f
        turnAnimScale = 1f
        setMinMoveDistance(4f)

        // Point 25 is appended to the animal point ids before the layout helper arranges them.
        val animals = life.animalIds + 25
        positionIds = life.getLayoutHelper().arrange(animals)
    }

    /**
     * Takes a 1-based track number, so resetSlot(2) touches timers[1].
     */
    private fun resetSlot(index: Int) {
        // Dating the slot one second back with zero wait makes it fire on the next poll once that
        // second exceeds the clip on its track, e.g. at once if the clip is 0.8 s long.
        timers[index - 1].timestamp = Clock.now() - 1000
        timers[index - 1].duration = 0f
    }

    // 0 arms the idle timers, 1 clears them, 2 plays the ones that have run out
    private fun runBehavior(mode: Int) {
        when (mode) {
            0 -> {
                // Only disarmed slots are armed, so repeated step changes keep a running countdown
                // instead of restarting it.
                if (timers[0].timestamp == 0L) {
                    timers[0].timestamp = Clock.now()
                    timers[0].duration = MathUtils.randomInt(stepRange, random)
                }
                if (timers[1].timestamp == 0L) {
                    timers[1].timestamp = Clock.now()
                    // The head slot waits 1 to 3 seconds at first; later waits are 2 to 4 seconds.
                    timers[1].duration = 1f + Random.Default.nextFloat() * 2f
                }
            }

            1 -> {
                // Track numbers are slot index plus one; each overlay fades out over a 0.2 mix
                // before its slot is disarmed.
                var trackIndex = 0
                while (trackIndex < timers.size) {
                    setTrackMix(trackIndex + 1, 0.2f)
                    timers[trackIndex].timestamp = 0L
                    trackIndex++
                }
            }

            2 -> {
                val time = Clock.now()
                var slot = 0
                while (slot < timers.size) {
                    val targetTrack = slot + 1
                    val timer = timers[slot]
                    if (timer.timestamp != 0L) {
                        val mixEntry = tracks[targetTrack]
                        var trackDuration = 0f
                        if (mixEntry != null) {
                            val animStart = mixEntry.animationStart
                            val animEnd = mixEntry.animationEnd
                            trackDuration = animEnd - animStart
                        }
                        // The wait counts from the end of the clip now on the track: armed 5000 ms
                        // ago with a 1.5 s clip and a 3 s wait, 5 - 1.5 = 3.5 exceeds 3, so the
                        // slot fires.
                        val timeSec = 0.001f * (time - timer.timestamp)
                        val withinDuration = timeSec - trackDuration <= timer.duration
                        if (!withinDuration) {
                            when (targetTrack) {
                                1 -> {
                                    // One of four tail clips or "walk/stay" is drawn at random and
                                    // played once without interrupting, then the slot waits 8 to
                                    // 12 seconds again.
                                    val tailAnimations = listOf(
                                        animations[5],
                                        animations[6],
                                        animations[7],
                                        animations[8],
                                        "walk/stay"
                                    )
                                    startTrack(
                                        targetTrack, tailAnimations.random(Random.Default), false, interrupt = false
                                    )
                                    timer.duration = MathUtils.randomInt(stepRange, random)
                                }

                                2 -> {
                                    val headTrackName = trackNames[0]
                                    // Grass pinching starts only while track 0 shows a step clip
                                    // or "walk/stay"; the wait is renewed either way, so the check
                                    // repeats every 2 to 4 seconds.
                                    if (headTrackName == this.animations[0] || headTrackName == this.animations[1] || headTrackName == "walk/stay" ) {
                                        startTrack(
                                            targetTrack,
                                            this.animations[2],
                                            true,
                                            interrupt = false
                                        )
                                    }
                                    timer.duration = 2f + Random.Default.nextFloat() * 2f
                                }
                            }
                            // Restarting the timestamp after a fire keeps the slot armed for the
                            // next round.
                            timer.timestamp = Clock.now()
                        }
                    }
                    slot++
                }
            }
        }
    }

    override fun setState(state: Int, param: Int) {
        if (DebugFlags.verboseLog && isLogging) {
            log("===" + display.name + ".setState(" + getStateName(state) + ", " + param + ")")
        }
        // Base states are handled entirely by the superclass; only ids of 1000 and above reach the
        // cases below.
        if (state < 1000) {
            super.setState(state, param)
            return
        }
        storeState(state)
        onStateParam(param)

        // The switch reads this.state, as left by storeState, not the state argument.
        when (this.state) {
            // Turn start; updateState flips facing when this clip completes.
            1000 -> {
                display.isVisible = true
                resetPose()
                startTrack(0, animPrefix + "/turn", false)
            }

            1002 -> {
                startTrack(0, animations[0], false)
                // Arms the head slot so grass pinching can follow soon after the first step.
                resetSlot(2)
            }

            1003 -> {
                startTrack(0, animations[1], false)
            }

            1005 -> {
                startTrack(2, animations[4], false)
            }
            // Slows the walk and, if track 0 already plays "walk/default", rescales that entry at
            // once instead of waiting for a restart, then hands over to base state 3.
            1006 -> {
                walkSpeed = 0.6f
                val walkTrackName = trackNames[0]
                val defaultTrackEntry = tracks[0]
                if (walkTrackName == "walk/default" && defaultTrackEntry != null) {
                    defaultTrackEntry.timeScale = baseTimeScale * speedScale
                }
                transitionTo(3)
            }
        }
    }

    override fun getMoveSpeed(): Float {
        val currentEntry = spine.state.getCurrent(0)
        val animationName = currentEntry?.animationName ?: return 0f

        // The step clips move the cow only during their first 80 percent: with speed 100 it slides
        // at 50 until the ratio reaches 0.8, then stands while the step settles.
        val trackTimeRatio: Float = currentEntry.trackTime / currentEntry.trackDuration

        return if (setOf(animations[0], animations[1]).contains(animationName)) {
            if (trackTimeRatio < 0.8f) 0.5f * speed else 0f
        } else super.getMoveSpeed()
    }

    override fun startTrack(track: Int, name: String, loop: Boolean, interrupt: Boolean, reset: Boolean, mix: Float)
            : SpineTrackEntry? {

        // The previous entry is captured so that only a real change of track 0 retunes the overlay
        // timers.
        val previousEntry = tracks[0]
        val entry = super.startTrack(track, name, loop, interrupt, reset, mix)
        if (track == 0 && previousEntry != tracks[0]) {
            // Walking or stepping arms the overlays; any other body clip, such as the turn, clears
            // them.
            if (setOf("walk/default", "walk/stay", animations[0], animations[1]).contains(trackNames[0])) {
                runBehavior(0)
            } else {
                runBehavior(1)
            }
        }
        return entry
    }

    /**
     * Rules are checked in order and the first match wins, so "walk/default" to "walk/turn" gets
     * 0.2, not the 0.35 of the later general turn rule.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        }
        if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        }
        if ((cur == animations[2]) || (next == animations[2])) {
            return 0.8f
        }
        if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (next == animations[0]) {
            return 0.2f
        }
        if (next == "walk/turn") {
            return 0.35f
        }
        return super.getMixDuration(cur, next)
    }

    override fun chooseNextAction() {
        if (milking) {
            return
        }
        // Once elapsedTime passes 180 this branch is taken instead of a routine, with an extra
        // action 1000 first when facing is 1.
        if (elapsedTime > 180f) {
            if (facing == 1) {
                queueAction(1000, 1)
            }
            queueAction(14, 32)
            queueState(5)
            return
        }
        // Weights 2 and 1 give choice 0 (walk a route) two times in three and choice 1 (grazing
        // steps) one time in three.
        val choice = WeightedPicker(arrayOf(Pair(2f, 0), Pair(1f, 1))).pick()
        if (choice != 0) {
            if (choice == 1) {
                // Seven rounds of step 1, action 4 with a value from 2000 to 9999, step 2 and
                // another such action, closed by state 1005.
                for (i in 0 until 7) {
                    queueState(1002)
                    queueAction(4, random.nextInt(2000, 10000))
                    queueState(1003)
                    queueAction(4, random.nextInt(2000, 10000))
                }
                queueState(1005)
            }
        } else {
            // The route starts at the point nearest the cow; the target is redrawn until it
            // differs from that start.
            val start = landscape.findNearestPoint(worldPosition, life.animalIds)
            // pick another point than the nearest one to walk to
            var target = start
            while (target == start) {
                target = life.animalIds.random(Random.Default)
            }
            queueRoute(start, target)
            queueState(7)
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1002 -> "WALK_STEP1"
            1003 -> "WALK_STEP2"
            1005 -> "WALK_PASTURE_STOP"
            1006 -> "SET_SLOW_WALK"
            else -> super.getStateName(state)
        }
    }

    override fun onRemove() {
        // On removal the milk listeners go and the overlay timers are disarmed, via runBehavior(1) below.
        eventBus.removeListener(this)
        super.onRemove()
        runBehavior(1)
    }

    override fun onInitialize() {
        display.isVisible = false
        setSpeed(speed)

        // Start types 0 and 1 are mirror images, both taking depth from the first animal point;
        // type 2 starts beside point 11.
        when (startType) {
            0 -> {
                val stage = hostedActor.stage
                val globalCam = Vector2(stage.camera.x, 0f)
                display.worldZ =
                    landscape.getPoint(life.animalIds.first()).position.toArray()[1]
                display.screenX = stageView.globalToLocal(globalCam, globalCam).toArray()[0]
                // Keeps the last id whose point lies left of the cow, stopping at the first at or
                // right of it; 39 is used if the first point is already there.
                var targetId = 39
                for (id in life.animalIds) {
                    if (landscape.getPoint(id).position.toArray()[0] >= display.worldX) {
                        break
                    }
                    targetId = id
                }
                // The shift comes after the search, so the target is chosen from the unshifted
                // position.
                display.worldX += 100f
                facing = 1
                applyDirection()
                queueAction(1, targetId)
                queueState(1006)
            }
            1 -> {
                display.worldZ =
                    landscape.getPoint(life.animalIds.first()).position.toArray()[1]
                display.screenX = stageView.globalToLocal(Vector2(0f, 0f)).toArray()[0]
                var targetId = 31
                // Scans from the end of the list for the last point right of the cow, with 31 as
                // fallback.
                for (id in life.animalIds.reversed()) {
                    if (landscape.getPoint(id).position.toArray()[0] <= display.worldX) {
                        break
                    }
                    targetId = id
                }
                display.worldX -= 100f
                facing = 2
                applyDirection()
                queueAction(1, targetId)
                queueState(1006)
            }
            2 -> {
                val initPosition = landscape.getPoint(11).position
                display.setWorldPositionXZ(initPosition)
                display.worldX -= 150F
                facing = 2
                applyDirection()
                queueAction(15, 42)
                queueState(1006)
            }
            else -> throw IllegalArgumentException("Unknown start type: $startType")
        }
        super.onInitialize()
        applyDirection()

        // Listeners are added after placement, so milk events only reach a cow that has been
        // positioned.
        eventBus.addListener("cow_init_milk", this)
        eventBus.addListener("cow_finish_milk", this)
    }

    override fun updateState(dt: Long) {
        super.updateState(dt)
        // dt arrives in milliseconds; the track and motion helpers take seconds.
        val dtSec = dt * 0.001f

        when (this.state) {
            // In base states 1, 11 and 19 only the overlay timers are polled; state 4 also calls
            // applyMotion with a zero vector and 6.
            1 -> {
                runBehavior(2)
                return
            }

            4 -> {
                applyMotion(Vector2(0f), 6f, dtSec)
                runBehavior(2)
                return
            }

            11 -> {
                runBehavior(2)
                return
            }

            19 -> {
                runBehavior(2)
                return
            }

            // The facing flips only after the turn clip completes or track 0 is empty, so the cow
            // mirrors at the end of the animation, then base state 3 takes over.
            1000 -> {
                applyMotion(Vector2(0f), 4f, dtSec)
                val entry = tracks[0]
                if (entry == null || entry.isComplete) {
                    facing = oppositeDirection(facing)
                    applyDirection()
                    transitionTo(3)
                }
            }

            1002, 1003 -> {
                updateTrack(0, dtSec)
                runBehavior(2)
                return
            }

            // Only track 2 is advanced here and the overlay timers are not polled, so no tail or
            // grass clip is started during this state.
            1005 -> {
                updateTrack(2, dtSec)
            }
        }
    }

    override fun onEvent(event: Any?) {
        // The cast throws on null or on any object that is not an EventBus.Event.
        handleMilkEvent(event as EventBus.Event)
    }

    fun handleMilkEvent(e: EventBus.Event) {
        if (this.isLogging) {
            log("===" + display.name + ".onEvent(" + e.name + ")")
        }
        when (e.name) {
            "cow_init_milk" -> {
                // Flag bit 1 set: the cow jumps to the target point plus offset, with its queue
                // cleared and facing 2, then queues action 19; otherwise it walks there.
                val flags = e.value.toUInt()
                val info = e.payload as ScriptGrandmaMilkCow

                milking = true

                clearTracks()

                // Flag bit 1: place the cow at the target point right away
                if ((flags and 1u) != 0u) {
                    display.setWorldPositionXZ(
                        landscape.getPoint(info.targetIndex).position + info.offset
                    )

                    clearQueue()
                    facing = 2
                    applyDirection()

                    queueAction(19, 1)
                    transitionTo(3)
                } else {
                    val preOffset = 60f

                    // The first x value sits 60 right of the offset for targets 25 and 42 and 60
                    // left for others; with offset (10.7, 5) and target 25, action 12 gets 70 and
                    // action 13 gets 5, truncated by toInt.
                    val offsetFactor = when (info.targetIndex) {
                        25, 42 -> preOffset
                        else -> -preOffset
                    }

                    queueAction(12, (info.offset.toArray()[0] + offsetFactor).toInt())
                    queueAction(13, info.offset.toArray()[1].toInt())

                    // For target 25 the cow is first set 190 left and 100 below point 11, then led
                    // to 25 with action 11; other targets are reached with action 15 and no
                    // immediate transition.
                    if (info.targetIndex == 25) {
                        val point = landscape.getPoint(11).position + Vector2(-190f, -100f)
                        display.setWorldPositionXZ(point)
                        facing = 2
                        applyDirection()
                        queueAction(11, info.targetIndex)
                        queueState(7)
                        queueAction(19, 1)
                        transitionTo(3)
                    } else {
                        queueAction(15, info.targetIndex)
                        queueState(7)
                        queueAction(19, 1)
                    }
                }
            }

            "cow_finish_milk" -> {
                // Clearing milking lets chooseNextAction resume once the queued actions 4 and 1
                // have run.
                milking = false
                clearTracks()
                queueAction(4, 1500)
                queueAction(1, 31)
                transitionTo(3)
            }
        }
    }

    /**
     * Depth and direction are ignored; every walk uses the prefix's default clip.
     */
    override fun getWalkAnimation(depth: Float, away: Boolean): String = "$prefix/default"

    /**
     * The two step clips are added to the superclass's ignored set.
     */
    override fun getIgnoredAnimations(): Set<String> {
        return super.getIgnoredAnimations() + setOf(animations[0], animations[1])
    }

    /**
     * duration is in seconds and timestamp is a Clock.now() value in milliseconds.
     */
    class CooldownSlot(var duration: Float, var timestamp: Long)

    companion object {
        /**
         * Range passed to MathUtils.randomInt for the tail slot's wait in seconds.
         */
        private val stepRange = 8f..12f
    }
}
