/*
 * Controls a horse actor on top of the ActorCommands state machine. onInitialize places the horse
 * according to its start type and queues its opening actions, chooseNextAction refills the queue,
 * and setState and updateState run the horse's own states, numbered from 1000 up. Two idle timers
 * layer tail and head animations on tracks 1 and 2 over main track 0: playAnimation starts or
 * stops them whenever track 0 gets a new entry, and updateState fires them. For start types 2 to
 * 5, loadResources spawns a cart or sleigh, updateState makes it follow the horse each frame, and
 * onRemove detaches the host skeleton from it and disposes it.
 */
package horse

import app.character.ActorCommands
import app.character.host
import app.character.homeSpawns
import app.character.layers
import app.character.spawnList
import app.character.spawns
import app.character.actor
import app.character.addToLayer
import app.grandpa.SceneController
import kotlin.random.Random
import kotlin.random.nextInt
import math.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import common.Clock
import debug.DebugFlags
import direction.oppositeDirection
import math.MathUtils
import rs.lib.mp.gl.actor.Actor
import util.Easings
import util.WeightedPicker

/**
 * Drives the horse actor. startType runs from 0 to 7: 2 to 5 bring a vehicle (2 and 3 a cart, 4
 * and 5 a sleigh), 6 and 7 use the isSpecial action ids, and any other value throws in onInitialize.
 */
class HorseController(actor: Actor, startType: Int) : ActorCommands("horse", actor) {
    /**
     * Set only by loadResources, and only for start types 2 to 5; null otherwise, so every vehicle
     * step in updateState and onRemove is skipped.
     */
    private var vehicle: Actor? = null

    private var startType: Int = startType

    val inProgress: Boolean get() = isRunning

    /**
     * Point of the node for the first entry of positionIds, as given by selector().
     */
    fun homePosition(): Vector2 = selector().node(positionIds.first()).getPoint()

    /**
     * dt is in milliseconds and is turned into seconds for movement and animation. The base update
     * runs first, then the horse states, then the vehicle sync.
     */
    override fun updateState(dt: Long) {
        super.updateState(dt)
        val deltaTime = dt * 0.001f
        when (currentState()) {
            // States 1 and 4 let due idle timers play their tail and head animations.
            1 -> applyTimerState(2)
            4 -> {
                moveToward(Vector2(0f), 6f, deltaTime)
                applyTimerState(2)
            }

            // Slides toward the origin at speed 4 until the turn animation on track 0 finishes or
            // is gone. It then faces the opposite of the turn direction and moves to state 3.
            STATE_TURN -> {
                moveToward(Vector2(0f), 4f, deltaTime)
                val track = tracks()[0]
                if (track == null || track.isComplete()) {
                    setStartDir(oppositeDirection(getTurnDir()))
                    applyDirection()
                    setState(3)
                }
            }

            // Both walk steps advance track 0 by hand and still let idle timers fire.
            STATE_WALK_STEP1, STATE_WALK_STEP2 -> {
                advanceAnimation(0, deltaTime)
                applyTimerState(2)
            }

            STATE_WALK_PASTURE_STOP -> advanceAnimation(2, deltaTime)
            STATE_KICKS, STATE_WAVING -> advanceAnimation(0, deltaTime)
        }
        // The vehicle copies the horse's direction and world position each frame, at world Z one
        // unit less than the horse.
        vehicle?.let {
            it.setDirection(actor.getDirection())
        }
        vehicle?.let {
            it.setWorldX(actor.getWorldX())
        }
        vehicle?.let {
            it.setWorldY(actor.getWorldY())
        }
        vehicle?.let {
            it.setWorldZ(actor.getWorldZ() - 1f)
        }
        // Keep the vehicle animation in step with the horse
        vehicle?.spine()?.let {
            // Copying the horse's track 0 time onto the vehicle's track 0 keeps both animations on
            // the same frame. It is skipped while either track is empty.
            val vehicleTrack = it.getState().getCurrent(0)
            val horseTrack = tracks().get(0)
            if (horseTrack != null && vehicleTrack != null) {
                vehicleTrack.setTrackTime(horseTrack.getTrackTime())
            }
        }
    }

    /**
     * Names the six horse states for debug output; every other id falls back to the base names.
     */
    override fun stateName(state: Int): String {
        val result: String
        when (state) {
            STATE_TURN -> {
                result = "TURN"
            }

            STATE_WALK_STEP1 -> {
                result = "WALK_STEP1"
            }

            STATE_WALK_STEP2 -> {
                result = "WALK_STEP2"
            }

            STATE_WALK_PASTURE_STOP -> {
                result = "WALK_PASTURE_STOP"
            }

            STATE_KICKS -> {
                result = "KICKS"
            }

            STATE_WAVING -> {
                result = "WAVING"
            }

            else -> {
                result = super.stateName(state)
            }
        }
        return result
    }

    override fun onRemove() {
        super.onRemove()
        // Mode 1 zeroes both idle timers so no idle animation fires after removal.
        applyTimerState(1)

        // We dispose the created actor
        vehicle?.let {
            // The safe cast lets removal go ahead when the host script is not a
            // SceneController.
            val controller = hostActor.getScript() as? SceneController
            controller?.setSleighActive(false)
            // The host skeleton is detached from the Grandpa slot before dispose, and the sleigh
            // flag on the scene controller is cleared first.
            it.spine().removeSkeletonFromSlot("Grandpa")
            it.dispose()
        }
    }

    override fun onInitialize() {
        // Debug logging only.
        if (DebugFlags.enabled && isLoggingEnabled()) {
            p("===" + actor.getName() + ".doStart(" + startType + ")")
        }
        actor.setVisible(false)
        setSpeed(getCruiseSpeed())
        when (startType) {
            0, 1 -> {
                setSpawn(host().spawns().pick(host().spawnList()))
                // startType 0 gives dir 1, which enters from the left, and startType 1 gives dir
                // -1, which enters from the right.
                val dir = (1 - startType) * 2 - 1
                // Moving right (dir 1) anchors at screen x 0. Moving left anchors at the right edge.
                val screenPos = Vector2(if (dir > 0) 0f else context().width, 0f)

                // The snap and screen placement run five times, and each pass snaps the position
                // left by the previous one.
                for (i in 0..4) {
                    val pos = selector().snap(actor.getWorldPositionXZ())
                    actor.setWorldZ(pos.components[1] + offset().components[1])
                    actor.setScreenX(root().globalToLocal(screenPos).components[0])
                }

                // Pushes the horse 100 units further off screen, against its walking direction.
                // For startType 0 the world X drops by 100.
                actor.setWorldX(actor.getWorldX() - dir * 100f)
                setStartDir(MathUtils.directionFromSign(dir))

                queueAction(9, 0)
                // The non-special list is [5, 0, 23, 1, 21], so dir 1 uses id 1 (second to last)
                // and dir -1 uses id 0 (index 1).
                val startId = if (dir > 0) actionIds[actionIds.size - 2] else actionIds[1]
                queueAction(1, startId)

                queueAction(7)
                queueAction(8)
            }

            // Types 2 and 4 enter from screen x 0, start 80 units further left, face direction 2
            // and walk toward the last spawn. Types 3 and 5 mirror this from the right edge.
            2, 4 -> {
                setSpawn(host().spawns().pick(host().spawnList()))
                val screenPos = Vector2(0f, 0f)
                for (i in 0..4) {
                    val worldPositionXZ = Vector2(actor.getWorldX(), actor.getWorldZ())
                    val pos = selector().snap(worldPositionXZ)
                    actor.setWorldZ(pos.components[1])
                    actor.setScreenX(root().globalToLocal(screenPos).components[0])
                }
                actor.setWorldX(actor.getWorldX() - 80f)
                setStartDir(2)
                startWalk(host().spawnList().last())
                // The mirrored branch uses -150 and 24 where this one uses 150 and 22.
                queueAction(12, 150)
                queueAction(11, 22)
                queueAction(5, 0)
            }

            3, 5 -> {
                setSpawn(host().spawns().pick(host().spawnList()))
                val screenPos = Vector2(context().width, 0f)
                for (i in 0..4) {
                    val worldPositionXZ = Vector2(actor.getWorldX(), actor.getWorldZ())
                    val pos = selector().snap(worldPositionXZ)
                    actor.setWorldZ(pos.components[1])
                    actor.setScreenX(root().globalToLocal(screenPos).components[0])
                }
                actor.setWorldX(actor.getWorldX() + 80f)
                setStartDir(1)
                startWalk(host().spawnList().first())
                queueAction(12, -150)
                queueAction(11, 24)
                queueAction(5, 0)
            }

            // Uses the special id list, so actionIds[1] is 29 and the last id is 39. Z comes from
            // point 39, and X starts 100 units past the right screen edge.
            6 -> {
                setSpawn(host().spawns().pick(host().homeSpawns()))
                val screenPos = Vector2(context().width, 0f)
                val spawnEnd = selector().pointAt(actionIds[1]).value()
                val pos = selector().pointAt(actionIds.last())
                actor.setWorldZ(pos.value().components[1])
                actor.setScreenX(root().globalToLocal(screenPos, screenPos).components[0])
                actor.setWorldX(actor.getWorldX() + 100f)
                // Clamps X so the horse never starts left of point 29's x.
                actor.setWorldX(
                    Math.max(
                        actor.getWorldX(),
                        spawnEnd.components[0]
                    )
                )

                setStartDir(1)
                // nextInt(10) returns 0 to 9, so action 9 is queued in about one start in ten.
                if (rng().nextInt(10) == 0) {
                    queueAction(9, 0)
                }
                queueAction(1, 43)
                queueAction(7, 0)
                queueAction(8, 0)
                queueAction(6, 0)
            }

            7 -> {
                setSpawn(host().spawns().pick(host().homeSpawns()))
                val pos = selector().pointAt(actionIds.last())
                actor.setWorldZ(pos.value().components[1])
                actor.setScreenX(Easings.ease(0f, context().width))
                // Picks direction 1 or 2 at random, then queues the same walk-step sequence that
                // chooseNextAction uses.
                setStartDir(listOf(1, 2).random())
                playWalkSteps()
            }

            else -> throw IllegalArgumentException("Unknown start type: " + startType)
        }
        // super.onInitialize runs after the start type is handled, and applyDirection comes last
        // so the chosen start direction takes effect.
        super.onInitialize()
        applyDirection()
    }

    override fun chooseNextAction() {
        // Vehicle types queue everything in onInitialize and pick nothing further here.
        if (this.isVehicleType()) {
            return
        }
        // After more than 120 s from its start the horse heads off: it turns first when the turn
        // direction is 1, then uses arg 32 for the special types and 22 otherwise.
        if (getElapsedTime() > 120) {
            // A turn is queued only when the turn direction is 1. Action 14 then takes 32 for
            // special types and 22 for the others, and action 5 ends the sequence.
            if (getTurnDir() == 1) {
                queueAction(STATE_TURN, 1)
            }
            queueAction(9, 0)
            if (this.isSpecial) queueAction(14, 32)
            else queueAction(14, 22)
            queueAction(5, 0)
        } else {
            // Weights 2, 1 and 1 give a half chance of a path transition and a quarter chance each
            // of walk steps or kicks.
            val dice = WeightedPicker(
                arrayOf(
                    Pair(
                        2f,
                        0
                    ),
                    Pair(
                        1f,
                        1
                    ),
                    Pair(1f, 2)
                )
            ).pick()
            when (dice) {
                0 -> {
                    // The loop draws random ids until one differs from the picked id, so the
                    // transition never targets its own start. This relies on actionIds having at
                    // least two distinct ids, which both lists do.
                    val actionId = selector().pick(pathOrigin(), actionIds.toList())
                    var id = actionId
                    while (id == actionId) {
                        id = actionIds.random()
                    }
                    setTransition(actionId, id)
                    queueAction(7, 0)
                }

                1 -> playWalkSteps()
                // nextInt(1..3) is inclusive, so 1 to 3 extra kicks follow the first kick.
                2 -> queueAction(
                    STATE_KICKS,
                    rng().nextInt(1..3)
                )
            }
        }
    }

    /**
     * True for 2 to 5, the cart and sleigh types that loadResources gives a vehicle.
     */
    private fun isVehicleType(): Boolean {
        return startType >= 2 && startType < 6
    }

    /**
     * Queues seven rounds of step 1, pause, step 2, pause, with each pause argument drawn from
     * 2000 to 9999, then a pasture stop. That is 29 actions in all.
     */
    private fun playWalkSteps() {
        var i: Int
        i = 0
        while (i < 7) {
            queueAction(STATE_WALK_STEP1, 0)
            queueAction(4, rng().nextInt(2000, 10000))
            queueAction(STATE_WALK_STEP2, 0)
            queueAction(4, rng().nextInt(2000, 10000))
            i++
        }
        queueAction(STATE_WALK_PASTURE_STOP, 0)
    }

    /**
     * id is 1-based, so 2 means timers[1], the head timer. Backdating by one second with zero
     * delay makes the timer fire on the next mode 2 pass whenever that track's animation lasts
     * under one second or the track is empty.
     */
    private fun resetTimer(id: Int) {
        val timer: Timer = timers[id - 1]
        timer.time = Clock.currentTimeMillis() - 1000
        timer.delay = 0.0f
    }

    // 0 starts the idle timers, 1 stops them and fades out the idle tracks,
    // 2 plays idle animations on tracks whose timer has run out
    private fun applyTimerState(mode: Int) {
        // The modes are numbered in the order 1, 0, 2, but each acts on its own.
        when (mode) {
            1 -> {
                var i = 0
                val n = timers.size
                while (i < n) {
                    val trackId = i + 1
                    setTrackMix(trackId, 0.2f)
                    val timer: Timer = timers[i]
                    timer.time = 0
                    i++
                }
            }

            0 -> {
                // A timer is started only while its time is 0, so a running timer keeps its
                // schedule.
                if (0L == timers[0].time) {
                    timers[0].time = Clock.currentTimeMillis()
                    // nextFloat is below 1, so (4 * r).toInt() is 0 to 3 and the tail delay is 8,
                    // 9, 10 or 11 seconds.
                    timers[0].delay = stepRange.start + ((stepRange.endInclusive - stepRange.start) * rng().nextFloat()).toInt()
                }
                if (0L == timers[1].time) {
                    timers[1].time = Clock.currentTimeMillis()
                    // The head delay is 1 to 3 seconds.
                    timers[1].delay = Random.nextFloat() * 2.0f + 1.0f
                }
            }

            2 -> {
                val currentTime: Long = Clock.currentTimeMillis()
                var i = 0
                val n = timers.size
                while (i < n) {
                    val trackId = i + 1
                    val timer: Timer = timers[i]
                    // A time of 0 marks a stopped timer, which is skipped.
                    if (0L == timer.time) {
                        i++
                        continue
                    }
                    val trackEntry = tracks()[trackId]
                    val duration = if (trackEntry == null) 0f else trackEntry.getAnimationEnd() - trackEntry.getAnimationStart()
                    // The delay counts from the end of the track's current animation. Example:
                    // started 14 s ago with a 2 s animation and a 10 s delay gives 14 - 2 = 12 >
                    // 10, so the timer fires.
                    if (0.001f * (currentTime - timer.time) - duration <= timer.delay) {
                        i++
                        continue
                    }
                    when (trackId) {
                        1 -> {
                            // Weights 3, 1, 1, 1, 3 out of 9 make "idle/tail" and "idle/tail_4"
                            // each a one-in-three pick.
                            playAnimation(
                                trackId,
                                WeightedPicker(
                                    arrayOf(
                                        Pair(
                                            3f,
                                            "idle/tail"
                                        ),
                                        Pair(
                                            1f,
                                            "idle/tail_1"
                                        ),
                                        Pair(1f, "idle/tail_2"),
                                        Pair(1f, "idle/tail_3"),
                                        Pair(
                                            3f,
                                            "idle/tail_4"
                                        )
                                    )
                                ).pick(),
                                false,
                                false
                            )
                            // Draws the next tail delay the same way as mode 0: 8 to 11 seconds.
                            timer.delay = stepRange.start + ((stepRange.endInclusive - stepRange.start) * rng().nextFloat()).toInt()
                        }

                        2 -> {
                            // Vehicle types play no head animation, but their head timer is still
                            // rescheduled below.
                            if (!isVehicleType()) {
                                val animation = animationNames()[0]
                                // Running plays only the mane wave. While either pasture step
                                // plays, the grass animation loops. Otherwise the mane wave or a
                                // neigh is picked at random.
                                if ("run/default" == animation) {
                                    playAnimation(
                                        trackId,
                                        listOf(animNames[4]).random(),
                                        false,
                                        false
                                    )
                                } else if (animation == animNames[0] || animation == this.animNames[1]) {
                                    playAnimation(trackId, animNames[2], true, false)
                                } else {
                                    playAnimation(
                                        trackId,
                                        listOf(
                                            this.animNames[4],
                                            "idle/head_neighs"
                                        ).random(),
                                        false,
                                        false
                                    )
                                }
                            }
                            // The head delay is 2 to 4 seconds here, longer than the 1 to 3 used
                            // at start.
                            timer.delay = Random.nextFloat() * 2.0f + 2.0f
                        }

                        else -> {
                            i++
                            continue
                        }
                    }
                    // Restamping restarts the wait from now; the delay set above applies next
                    // time.
                    timer.time = Clock.currentTimeMillis()
                    i++
                }
            }
        }
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isLoggingEnabled()) {
            p("===" + actor.getName() + ".setState(" + stateName(state) + ", " + arg + ")")
        }
        // States below 1000 belong to the base class
        if (state < 1000) {
            super.setState(state, arg)
            return
        }
        // The id and arg are stored before the switch, which reads the state back through
        // currentState().
        setStateId(state)
        setStateArg(arg)
        when (currentState()) {
            STATE_TURN -> {
                actor.setVisible(true)
                resetPose()
                // Clears the pose first so the turn animation plays from a neutral skeleton.
                playAnimation(0, getAnimPrefix() + "/turn", false)
            }

            STATE_WALK_STEP1 -> {
                actor.setVisible(true)
                playAnimation(0, animNames[0], false)
                // Starting step 1 makes the head timer due at once (see resetTimer).
                resetTimer(2)
            }

            STATE_WALK_STEP2 -> {
                actor.setVisible(true)
                playAnimation(0, animNames[1], false)
            }

            // Plays on head track 2 and leaves visibility as it is.
            STATE_WALK_PASTURE_STOP -> playAnimation(2, "idle/head_up", false)
            STATE_KICKS -> {
                actor.setVisible(true)
                playAnimation(
                    0,
                    animNames[3],
                    false
                )
                // After the first kick, the same animation is played arg more times on track 0.
                for (i in 1..arg) {
                    playAnimation(0, animNames[3], false, true)
                }
            }

            STATE_WAVING -> {
                actor.setVisible(true)
                playAnimation(
                    0,
                    animNames[4],
                    false
                )
            }
        }
    }

    /**
     * Speed follows the progress fraction t of the track 0 animation. With no track 0 entry or
     * animation name it is 0.
     */
    override fun getMoveSpeed(): Float {
        var result = 0f
        val entry = skeleton().getState().getCurrent(0)
        if (entry != null) {
            val name = entry.getAnimationName()
            if (name != null) {
                val t = entry.getTrackTime() / entry.getTrackDuration()
                // On "run/end", early progress uses run speed, mid progress uses cruise speed and
                // the tail end stops. Example: t = 0.5 gives cruise speed.
                if (name == "run/end") {
                    if (t < 0.20731707f) {
                        result = getRunSpeed()
                    } else if (t < 0.79268295f) {
                        result = getCruiseSpeed()
                    }
                } else if (setOf(
                        this.animNames[0],
                        this.animNames[1]
                    ).contains(name)
                ) {
                    // Pasture steps move at half cruise speed for the first 80% of the step and
                    // then stand still.
                    if (t < 0.8f) {
                        result = 0.5f * getCruiseSpeed()
                    }
                } else {
                    result = super.getMoveSpeed()
                }
            }
        }
        return result
    }

    override fun playAnimation(track: Int, animName: String, loop: Boolean, restart: Boolean, allowBusy: Boolean, transitionDuration: Float): SpineTrackEntry? {
        val lastMainTrack = tracks()[0]
        val result = super.playAnimation(track, animName, loop, restart, allowBusy, transitionDuration)
        // Only a new track 0 entry changes the idle timers. Moving and pasture animations start
        // them, and any other main animation stops them.
        if (track == 0 && lastMainTrack != tracks()[0]) {
            run {
                val movingAnimations = setOf(
                    "walk/default",
                    "run/default",
                    "walk/stay",
                    animNames[0],
                    animNames[1]
                )
                if (movingAnimations.contains(animationNames()[0])) {
                    applyTimerState(0)
                } else {
                    applyTimerState(1)
                }
            }
        }
        return result
    }

    /**
     * The checks run in order and the first match wins. Example: "walk/default" to "walk/turn"
     * gets 0.2, not the 0.35 of the general walk/turn rule below.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        }
        if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        }
        // The grass animation mixes over 0.8 in either direction. This rule comes before the idle
        // rule, so "walk/default" to grass gets 0.8.
        if (cur == animNames[2] || next == animNames[2]) {
            return 0.8f
        }
        if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (cur == "run/default" && next == "run/turn") {
            return 0.5f
        }
        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }
        if (cur == "run/end" && next == this.animNames[0]) {
            return 0.4f
        }
        if (next == this.animNames[0]) {
            return 0.2f
        }
        if (next == this.animNames[3]) {
            return 0.2f
        }
        if (next == "walk/turn") {
            return 0.35f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * Both parameters are ignored: the walk animation is always the default under the current
     * prefix.
     */
    override fun getWalkAnimation(depth: Float, away: Boolean): String = "$prefix/default"

    /**
     * Adds both pasture steps, the kicks and the mane wave to the base set. The grass animation at
     * animNames[2] is left out.
     */
    override fun getIgnoredAnimations(): Set<String> {
        val result = super.getIgnoredAnimations()
        return result + setOf(
            animNames[0],
            animNames[1],
            animNames[3],
            animNames[4]
        )
    }

    override fun loadResources() {
        super.loadResources()
        if (startType >= 2 && startType < 4) {
            // The cart gets one of three skins at random.
            vehicle = spawnVehicle("cart", "cart", "default", actor.getScale()) { cart ->
                cart.setVisible(true)
                host().layers().addToLayer(cart)
                val list = listOf("harvest", "haymaking", "pigs")
                val skin = list.random()
                cart.spine().getSkeleton().setSkin(skin)
                cart.spine().setAnimation(0, "default", true, false)
                root().addChild(cart)
                // Requires the host script to be a SceneController; any other type throws
                // ClassCastException here.
                val controller = hostActor.getScript() as SceneController
                controller.setSleighActive(true)
                controller.refresh()
                controller.playIdle("sleigh/idle")
                // Attaches the host's Grandpa skeleton into the cart's Grandpa slot, scaled by the
                // ratio of host scale to cart scale.
                cart.spine().attachSkeletonToSlot(
                    "Grandpa",
                    "Grandpa",
                    0f,
                    -hostActor.getScale() / cart.getScale(),
                    180f,
                    0f,
                    0f,
                    -150f,
                    -500f,
                    0f,
                    true,
                    hostSkeleton
                )
            }
        } else if (startType >= 4 && startType < 6) {
            // Same set-up as the cart, without a skin choice and with its own attach scale and
            // offsets.
            vehicle = spawnVehicle("sleigh", "sleigh", "default", actor.getScale()) { sleigh ->
                sleigh.setVisible(true)
                host().layers().addToLayer(sleigh)
                sleigh.spine().setAnimation(0, "default", true, false)
                root().addChild(sleigh)
                vehicle = sleigh
                val controller = hostActor.getScript() as SceneController
                controller.setSleighActive(true)
                controller.refresh()
                controller.playIdle("sleigh/idle")
                sleigh.spine().attachSkeletonToSlot(
                    "Grandpa",
                    "Grandpa",
                    0f,
                    -0.75f * hostActor.getScale() / sleigh.getScale(),
                    180f,
                    0f,
                    0f,
                    -200f,
                    -500f,
                    0f,
                    true,
                    hostSkeleton
                )
            }
        }
    }

    /**
     * Both getters look up the host actor on every access.
     */
    private val hostActor: Actor
        get() = this.host().actor()

    private val hostSkeleton: SpineObject
        get() = this.host().actor().spine()

    /**
     * delay is in seconds. time is a Clock timestamp in milliseconds, and 0 means stopped.
     */
    class Timer(var delay: Float, var time: Long)

    /**
     * Must come before actionIds, which reads it during construction.
     */
    private val isSpecial = listOf(6, 7).contains(startType)

    // Idle timers for track 1 (tail) and track 2 (head)
    private var timers = arrayOf(Timer(0f, 0L), Timer(0f, 0L))
    /**
     * The special list serves start types 6 and 7, and the shorter list serves every other type.
     */
    private val actionIds = if (isSpecial) arrayOf(
        15, 29, 30, 31, 37, 38, 39
    ) else arrayOf(
        5, 0, 23, 1, 21
    )
    /**
     * By index: 0 and 1 are pasture steps, 2 is grass eating, 3 is kicks and 4 is mane waving.
     */
    private val animNames = arrayOf(
        "pasture/default_1_step", "pasture/default_2_step",
        "pasture/default_head_pinching_grass", "idle/kicks", "idle/waving_mane"
    )

    init {
        setSpeedScale(1f)
        setRunSpeed(220f)
        setRunDistance(800f)
        setWalkAnimationScale(1f)
        setRunAnimationScale(1f)
        setTurnAnimationScale(1f)
        setMinMoveDistance(4f)
    }

    companion object {
        /**
         * All ids are at least 1000, so setState handles them here instead of passing them to the
         * base class.
         */
        private const val STATE_TURN: Int = 1000
        private const val STATE_WALK_STEP1: Int = 1002
        private const val STATE_WALK_STEP2: Int = 1003
        private const val STATE_WALK_PASTURE_STOP: Int = 1005
        private const val STATE_KICKS: Int = 1006
        private const val STATE_WAVING: Int = 1007

        /**
         * Source of the 8 to 11 second tail timer delay.
         */
        private val stepRange = 8f..12f
    }
}
