/*
 * Drives a dog character on top of the shared actor command machine: state numbers from 1000 up
 * are handled here, and lower ones go to the base class. Fetch-game events from the event bus
 * arrive through onEvent and handleFetchEvent, which queue command sequences with postCommand.
 * changeState starts each queued state's animation, and updateState advances it every frame until
 * the state returns to 3. Whenever playAnimation puts a new body animation on track 0, it picks
 * tail and head overlays for tracks 1 and 2, gated by allowHead and autoAllowHead. The fetching,
 * stickHeld and stickProgress fields are shared by these paths and decide how the stick is shown
 * and when the catch signal fires.
 */
package app.dog

import rs.lib.mp.gl.actor.Actor
import app.character.ActorCommands
import app.character.offscreenPoints
import app.character.points
import app.character.scene
import app.character.scriptActor
import app.grandpa.GrandpaDogPlay
import app.grandpa.SceneController
import color.createColorTransform
import direction.oppositeDirection
import events.EventBus
import math.MathUtils
import math.Vector2
import math.Vector3
import rs.core.event.EventDispatcher
import rs.lib.mp.spine.SpineTrackEntry
import util.RandomGenerator
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random

/**
 * Registers itself on the event bus in onInitialize and unregisters in onRemove, so the fetch
 * events only reach it between those two calls.
 */
abstract class DogActor(actor: Actor) : ActorCommands("dog", actor), EventBus.EventListener {
    /**
     * Set by "dog_fetch_start" and cleared by "dog_fetch_finish". While true, tail and head picks
     * favour the fetch variants, a turn pulls the dog toward the play's depth, and removal ends
     * the game.
     */
    private var fetching = false
    /**
     * Set by STATE_SET_AUTO_ALLOW_HEAD. While true, each new walk, run or stay animation can
     * switch allowHead off; see playAnimation.
     */
    private var autoAllowHead = false
    /**
     * Armed by STATE_JUMP and STATE_TAKE_STICK and cleared at the start of every custom state
     * change. "dog_fetch_catch" also clears it, so the catch dispatch happens at most once per
     * pickup.
     */
    private var stickHeld = false
    /**
     * Seconds of depth easing left; updateState counts it down and eases toward zLerpTarget while
     * it is positive.
     */
    private var zLerpTime = 0f
    private var zLerpTarget = 0f
    /**
     * Stick slot visibility from 0 to 1. Values above 0.5 also make playAnimation choose the
     * stick-carrying head.
     */
    private var stickProgress = 0f
    /**
     * Dispatched once when a held stick is caught; exposed through getEventDispatcher.
     */
    private var eventDispatcher = EventDispatcher()
    /**
     * The JvmName annotations give the property's accessors other JVM names, so they don't clash
     * with the explicit getStickPosition and setStickPosition functions below. STATE_JUMP sets the
     * value to the dog's position.
     */
    @get:JvmName("stickPositionValue") @set:JvmName("stickPositionSet")
    protected var stickPosition: Vector2 = Vector2(0f)
        set(value) {
            field = value
        }
    protected fun getStickPosition(): Vector2 = stickPosition
    protected fun setStickPosition(value: Vector2) { stickPosition = value }

    /**
     * Chooses between the two return routes in "dog_fetch_go_to_initial".
     */
    private val fetchRandom = RandomGenerator(1)
    /**
     * Whether head overlays may play on track 2. Switched by STATE_ALLOW_HEAD commands and cleared
     * by the autoAllowHead check.
     */
    private var allowHead: Boolean = true

    /**
     * Indexed by position throughout the class (0 jump, 1 jump head, 3 sniffing, 7 sit start, 14
     * sausage, and so on). Reordering the entries changes which animation each state plays and
     * which mix and speed rules apply.
     */
    private val animationNames = arrayOf<String>(
        "jump/default",
        "jump/default_head_jump",
        "idle/head_stick_up",
        "idle/sniffing",
        "idle/scratching_behind_the_ear",
        "idle/barks",
        "idle/shakes_off",
        "idle/seat_start",
        "idle/lie_down",
        "idle/digs_active",
        "idle/digs",
        "idle/howls",
        "idle/be_friends",
        "idle/getting_up",
        "idle/eat_sausage",
        "idle/seat_default"
    )

    /**
     * Walk speed 100 and run speed 220 feed getMoveSpeed and the offscreen run velocity.
     */
    init {
        setScale(1f)
        speed = 100f
        setRunSpeed(220f)
        walkAnimScale = 1f
        runAnimScale = 1f
        turnAnimScale = 1f
        setMinMoveDistance(2f)
    }

    /**
     * Shows or hides the sausage held in the mouth by scaling that slot's colour transform with 1
     * or 0.
     */
    private fun setSausageVisible(visible: Boolean) {
        spine.setSlotColorTransform("Dog_profile-sausage_1", createColorTransform(if (visible) 1f else 0f))
    }

    /**
     * The progress becomes the fourth of eight transform values while the other three leading
     * values stay 1 and the last four stay 0, so the stick slot fades in step with the progress.
     */
    private fun setStickProgress(value: Float) {
        stickProgress = value
        spine.setSlotColorTransform(
            "Stick-stick",
            floatArrayOf(1f, 1f, 1f, stickProgress, 0f, 0f, 0f, 0f)
        )
    }

    /**
     * Looked up again on every access. It is null unless the scene's script is a SceneController
     * whose current script is a GrandpaDogPlay, so callers must allow for null; the STATE_PET
     * branch of updateState throws instead.
     */
    private val dogPlay: GrandpaDogPlay?
        get() {
            val controller = scene.scriptActor.script as? SceneController
            return controller?.currentScript as? GrandpaDogPlay
        }

    private fun getStickActor(): Actor? {
        return dogPlay?.stickActor
    }

    /**
     * States below 1000 go straight to the base class. For custom states, the previous state is
     * captured before storing the new one because WAIT_TAIL and WAIT_HEAD reuse it as their
     * parameter. stickHeld is reset before the branch runs, so only JUMP and TAKE_STICK re-arm it.
     */
    override fun changeState(nextState: Int, param: Int) {
        if (nextState < 1000) {
            super.changeState(nextState, param)
            return
        }
        val previousState = getCurrentState()
        storeState(nextState)
        setStateParam(param)
        stickHeld = false
        when (getCurrentState()) {
            STATE_TURN -> {
                // (blend.sign + 1) / 2 maps a sign of -1 to 0 and 1 to 1. When the requested
                // facing already matches, no turn animation plays and the dog falls straight back
                // to state 3.
                if (param == (blend.sign + 1) / 2) {
                    changeState(3)
                } else {
                    playAnimation(0, "$prefix/turn", false)
                }
            }
            STATE_STOP_RUN -> {
                stopRun()
                playAnimation(0, "run/end", false, true)
            }
            STATE_START_RUN -> {
                resetRun()
                playAnimation(0, "run/start", false, false)
            }
            // The stick slot is hidden and marked held here, so the catch fired when the jump
            // track ends in updateState makes it visible again.
            STATE_JUMP -> {
                playAnimation(0, animationNames[0], false, true)
                setStickProgress(0f)
                stickPosition = getPosition()
                stickHeld = true
            }
            STATE_PEEING -> {
                playAnimation(0, "idle/peeing", false, true)
            }
            STATE_SIT -> {
                // A state parameter of 0 passes true as the add flag; any other value passes
                // false.
                playAnimation(0, animationNames[7], false, getStateParam() == 0)
            }
            STATE_SCRATCHING -> {
                playSound("village_dog_scratching")
                playAnimation(0, animationNames[4], false, true)
            }
            // Velocity is zeroed so the dog does not drift during the stand-up animation; FRIENDS,
            // HOWLS, LIE_DOWN and EAT_SAUSAGE do the same.
            STATE_GETUP -> {
                val velocity = getVelocity()
                velocity.getData()[0] = 0f
                velocity.getData()[1] = 0f
                velocity.getData()[2] = 0f
                playAnimation(0, animationNames[13], false, true)
            }
            STATE_FRIENDS -> {
                val velocity = getVelocity()
                velocity.getData()[0] = 0f
                velocity.getData()[1] = 0f
                velocity.getData()[2] = 0f
                playAnimation(0, animationNames[12], false, true)
            }
            STATE_DIGS_1 -> {
                playAnimation(0, animationNames[10], false, true)
            }
            STATE_DIGS_2 -> {
                playAnimation(0, animationNames[9], false, true)
            }
            STATE_HOWLS -> {
                val velocity = getVelocity()
                velocity.getData()[0] = 0f
                velocity.getData()[1] = 0f
                velocity.getData()[2] = 0f
                playSound("village_dog_howl")
                playAnimation(0, animationNames[11], false, true)
                // Howling also sends "dog_bark", like STATE_BARKS.
                eventBus.dispatch(EventBus.Event("dog_bark", this))
            }
            STATE_LIE_DOWN -> {
                val velocity = getVelocity()
                velocity.getData()[0] = 0f
                velocity.getData()[1] = 0f
                velocity.getData()[2] = 0f
                playAnimation(0, animationNames[8], false, getStateParam() == 0)
            }
            STATE_WALKING_ON_LEGS -> {
                playAnimation(0, "idle/walking_on_hind_legs", false, true)
            }
            STATE_BARKS -> {
                playAnimation(0, animationNames[5], false, true)
                eventBus.dispatch(EventBus.Event("dog_bark", this))
            }
            STATE_SHAKES -> {
                playAnimation(0, animationNames[6], false, true)
            }
            STATE_SNIFF -> {
                playAnimation(0, animationNames[3], false, true)
            }
            STATE_PUT_STICK -> {
                // The body stands still on track 0 while the head lowers on track 2; updateState
                // fades the stick slot and places the ground stick.
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, "idle/head_stick_down", false, false)
            }
            STATE_TAKE_STICK -> {
                stickHeld = true
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, animationNames[2], false, false)
            }
            STATE_TURN_WALK_2_RUN -> {
                if (param == (blend.sign + 1) / 2) {
                    changeState(3)
                } else {
                    resetRun()
                    playAnimation(0, "walk/turn_walk_run_walk", false)
                }
            }
            STATE_WAIT_TAIL -> {
                // 300 ms countdown for updateState; the track 1 mix takes the same time in seconds
                // (0.3).
                duration = 300L
                setTrackMix(1, duration * 0.001f)
                // The parameter becomes the previous state. updateState only waits when that is
                // non-zero and otherwise returns to 3 at once.
                setStateParam(previousState)
            }
            STATE_WAIT_HEAD -> {
                val trackEntry = tracks[2]
                // A head animation still playing is sped up threefold and awaited. Otherwise the
                // head mix is zeroed and the state ends immediately.
                if (trackEntry != null && !trackEntry.isComplete) {
                    tracks[2]?.timeScale = 3f
                    setStateParam(previousState)
                } else {
                    setTrackMix(2, 0f)
                    changeState(3)
                }
            }
            STATE_ALLOW_HEAD -> {
                // Acts as an instant command in the queue: it sets the flag and returns to 3 in
                // the same call.
                allowHead = param != 0
                changeState(3)
            }
            STATE_EAT_SAUSAGE -> {
                // The scene's sausage actor is hidden and the dog's own sausage slot shown, so the
                // sausage looks as if it has been picked up; updateState hides the slot through
                // advanceTrack.
                dogPlay?.sosiskaActor?.setVisible(false)
                setSausageVisible(true)
                val velocity = getVelocity()
                velocity.getData()[0] = 0f
                velocity.getData()[1] = 0f
                velocity.getData()[2] = 0f
                playAnimation(0, animationNames[14], false, false)
            }
            STATE_RUN_TO_OFFSCREEN -> {
                // Far actors leave through the far points, near ones through the near points
                setStateParam(
                    if (displayObject.getWorldZ() > 450f) {
                        scene.points.first()
                    } else {
                        scene.offscreenPoints.first()
                    }
                )
                // Walk state is cleared before startWalkTo. If no walk can start, the dog returns
                // to 3 instead of waiting for the time limit in updateState.
                resetRun()
                moving = false
                setWalkTarget(Vector2(0f))
                if (!startWalkTo(getStateParam())) {
                    changeState(3)
                }
            }
            STATE_RUN_FROM_OFFSCREEN -> {
                // Places the dog at the point's depth and at the screen x of the container's local
                // origin, then 50 units further left, but never right of 50 units left of the
                // point. For example, a shifted x of 400 with a point x of 300 ends at 250.
                val point = getPositionTable().getEntry(getStateParam()).getPoint()
                val screenPoint = Vector2(0f, 0f)
                displayObject.setWorldZ(point.getData()[1])
                displayObject.setScreenX(getContainer().globalToLocal(screenPoint).getData()[0])
                displayObject.setWorldX(displayObject.getWorldX() - 50f)
                displayObject.setWorldX(min(displayObject.getWorldX(), point.getData()[0] - 50.0f))
                // Faces direction 2 and sets a walking-speed velocity along blend.sign before
                // returning to 3, so the dog enters already moving.
                setDirection(2)
                applyDirection()
                val velocity = getVelocity()
                velocity.getData()[0] = speed * blend.sign
                getVelocity().getData()[2] = 0f
                resetRun()
                changeState(3)
            }
            STATE_PET -> {
                // The walk-end animation is replaced at once on the same track by the sit start.
                playAnimation(0, "walk/end", false)
                playAnimation(0, animationNames[7], false, true)
            }
            STATE_SET_AUTO_ALLOW_HEAD -> {
                // Instant command like STATE_ALLOW_HEAD: it sets the flag and returns to 3.
                autoAllowHead = param != 0
                changeState(3)
            }
            STATE_SIT_IDLE -> {
                // As with SIT, a parameter of 0 passes true as the add flag.
                playAnimation(0, animationNames[15], false, getStateParam() == 0)
            }
            else -> {}
        }
    }

    /**
     * Start depth easing by setting a target and a duration in seconds; updateState does the
     * easing.
     */
    protected fun setZLerpTarget(value: Float) {
        zLerpTarget = value
    }

    protected fun setZLerpTime(value: Float) {
        zLerpTime = value
    }

    /**
     * Picks the move speed from the animation on track 0. "walk/stay" and a missing entry give 0,
     * shaking off moves only after 82% of its track, and sniffing moves at 0.8 of walk speed. Any
     * animation not matched here falls back to the base class.
     */
    override fun getMoveSpeed(): Float {
        val current = spine.state.getCurrent(0)
        var r = 0f
        if (current != null) {
            val animationName = current.getAnimationName()
            if (animationName != null) {
                if (animationName == animationNames[6]) {
                    if (current.getTrackTime() / current.getTrackDuration() > 0.82f) {
                        r = speed
                    }
                } else if (animationName == "run/end") {
                    r = speed
                } else if (animationName == animationNames[3]) {
                    r = speed * 0.8f
                } else if (animationName != "walk/stay") {
                    if (animationName == animationNames[0]) {
                        // The first 4/11 of the jump moves at run speed and the rest at walk
                        // speed, both scaled by the track's time scale. Halfway through (0.5 >
                        // 0.364) with time scale 1, the result is 100.
                        val trackTime0 = current.getTrackTime() / current.getTrackDuration()
                        val trackScaleEntry = tracks[0]
                            ?: throw IllegalStateException("Required value was null.")
                        val trackScale = trackScaleEntry.timeScale
                        r = if (trackTime0 < 4.0f / 11.0f) {
                            runSpeed * trackScale
                        } else {
                            speed * trackScale
                        }
                    } else if (animationName == "entrance_script/start_run" || animationName == "entrance_script/run" || animationName == "entrance_script/end_run" || animationName == "entrance_script/walking") {
                        r = 40.0f
                    } else if (animationName == "entrance_script/turn_walking_start") {
                        // The speed falls linearly from 40 to 0 over the turn; at half the track
                        // it is 20.
                        r = 40.0f * (1.0f - current.getTrackTime() / current.getTrackDuration())
                    } else {
                        r = super.getMoveSpeed()
                    }
                }
            }
        }
        return r
    }

    override fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        add: Boolean,
        reverse: Boolean,
        timeScale: Float
    ): SpineTrackEntry? {
        // Track 0 is captured before the base call so that overlays are only re-chosen when the
        // body animation actually changes. The nested calls on tracks 1 and 2 pass a non-zero
        // track, so they never re-enter this branch.
        val current0 = tracks[0]
        val animation =
            super.playAnimation(track, name, loop, add, reverse, timeScale)
        if (track == 0 && current0 != tracks[0]) {
            // During a fetch the tail is always the happy one at full speed. Otherwise one of
            // three is picked, and the happy one then plays at 0.4 to 0.6 speed.
            val tail = if (fetching) {
                Pair("idle/tail_happy", 1f)
            } else {
                listOf(
                    Pair("idle/tail_1", 1f),
                    Pair("idle/tail_2", 1f),
                    Pair("idle/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
                ).random(Random)
            }
            // The second value is the loop flag; only the stick-carrying head loops.
            val head: Pair<String, Boolean>
            if (stickProgress > 0.5f) {
                head = Pair("idle/head_stick", true)
            } else if (fetching) {
                head = listOf(
                    "idle/head_2" to false,
                    "idle/head_barks" to false,
                    "idle/head_breath" to false
                ).random(Random)
            } else if (prefix == "walk") {
                head = listOf(
                    "$prefix/default_head" to false,
                    "idle/head_1" to false,
                    "idle/head_2" to false,
                    "idle/head_3" to false,
                    "idle/head_4" to false,
                    "idle/head_5" to false,
                    "idle/head_back_7" to false,
                    "idle/head_back_8" to false,
                    "idle/head_barks" to false,
                    "walk/default_sniff_short" to false,
                    "walk/default_sniff_short2" to false
                ).random(Random)
            } else {
                head = listOf(
                    "$prefix/default_head" to false,
                    "idle/head_barks" to false
                ).random(Random)
            }
            // The name of the body animation just started on track 0 selects how the tail and head
            // tracks react.
            val baseAnimation = trackAnimations[0]
            if (setOf("walk/default", "run/default", "walk/stay").contains(baseAnimation)) {
                playAnimation(1, tail.first, true, false, reverse)
                tracks[1]?.timeScale = tail.second
                // The head's real length is its duration divided by the combined time scales.
                // allowHead stays true only if the state has already run longer than that. For
                // example, a 2 s head at scale 1 with 1.5 s of state time clears allowHead until a
                // STATE_ALLOW_HEAD 1 command restores it.
                if (autoAllowHead) {
                    val stateTime = getStateTime()
                    val scale = getTimeScale() * getTrackTimeScale(2, head.first)
                    val headDuration = spine.state.getAnimationDuration(head.first) / scale
                    allowHead = allowHead and (stateTime > headDuration)
                }
                if (allowHead) {
                    playAnimation(2, head.first, head.second, false)
                } else {
                    // With the head not allowed, track 2 gets a mix of 0.1 instead of a new head
                    // animation.
                    setTrackMix(2, 0.1f)
                }
            } else if (setOf("run/start", "run/end").contains(baseAnimation)) {
                // Run start and end keep a head overlay only while the stick is carried.
                if (stickProgress > 0.5f) {
                    playAnimation(2, head.first, head.second, false)
                }
            } else if (baseAnimation.startsWith("idle/")) {
                playAnimation(1, tail.first, true, false, reverse)
                setTrackMix(2, 0.3f)
                tracks[1]?.timeScale = tail.second
            } else if (baseAnimation == animationNames[0]) {
                // The jump body is paired with its own head variant on track 2.
                setTrackMix(1, 0.2f)
                playAnimation(2, animationNames[1], false, false)
            } else if (baseAnimation.startsWith("walk/turn")) {
                setTrackMix(1, 0.35f)
                setTrackMix(2)
            } else if (baseAnimation == "run/turn") {
                setTrackMix(1)
                setTrackMix(2)
            } else {
                setTrackMix(2)
            }
        }
        return animation
    }

    /**
     * The first matching rule wins, so order matters. For example, "idle/sniffing" to
     * "walk/default" matches the 0.1 rule before the general idle-to-walk rule of 0.7. Pairs not
     * matched fall back to the base class.
     */
    override fun getMixDuration(from: String, to: String): Float {
        var r: Float
        if (from.startsWith("entrance_script/")) {
            r = 0.0f
        } else if (from.endsWith("/turn") || from == "walk/turn_walk_run_walk") {
            r = 0.0f
        } else if (from == "walk/stay" && to.startsWith("walk/turn")) {
            r = 0.3f
        } else if (from == "walk/default" && to.startsWith("walk/turn")) {
            r = 0.1f
        } else if (from == "run/default" && to == "run/turn") {
            r = 0.1f
        } else if (from.startsWith("idle/") && to == "walk/turn_walk_run_walk") {
            r = 0.0f
        } else if (from == "run/start" && to == "run/default") {
            r = 0.2f
        } else if (from == "run/default" && to == "run/end") {
            r = 0.25f
        } else if (from == "run/end" && to == "walk/stay") {
            r = 0.25f
        } else if (from == "run/default" && to == "walk/default") {
            r = 0.25f
        } else if (from == "walk/default" && to.startsWith("walk/stay")) {
            r = 0.3f
        } else if (from == "walk/stay" && to.startsWith("walk/default")) {
            r = 0.6f
        } else if (from == animationNames[3] && to == "walk/default") {
            r = 0.1f
        } else if (from == animationNames[1] && to == "idle/head_stick") {
            r = 0.2f
        } else if (to == animationNames[1]) {
            r = 0.3f
        } else if (to == animationNames[14]) {
            r = 0.0f
        } else if (from == "idle/seat" && to == animationNames[0]) {
            r = 0.5f
        } else if (from.startsWith("idle/") && to == animationNames[0]) {
            r = 0.3f
        } else if (from.startsWith("idle/") && to == "run/start") {
            r = 0.3f
        } else if (from.startsWith("idle/") && to == "walk/default") {
            r = 0.7f
        } else if (from == animationNames[0] && to == "run/end") {
            r = 0.2f
        } else if (to.startsWith("idle/head_stick")) {
            r = 0.0f
        } else if (to.startsWith("idle/tail_") || to.startsWith("idle/head_")) {
            r = 0.5f
        } else {
            r = super.getMixDuration(from, to)
        }
        return r
    }

    /**
     * Readable labels for the custom states; any other number is named by the base class.
     */
    override fun getStateName(nextState: Int): String {
        return when (nextState) {
            STATE_TURN -> "TURN"
            STATE_STOP_RUN -> "STOP_RUN"
            STATE_START_RUN -> "START_RUN"
            STATE_JUMP -> "JUMP"
            STATE_PEEING -> "PEEING"
            STATE_SIT -> "SIT"
            STATE_SCRATCHING -> "SCRATCHING"
            STATE_GETUP -> "GETUP"
            STATE_FRIENDS -> "FRIENDS"
            STATE_DIGS_1 -> "DIGS1"
            STATE_DIGS_2 -> "DIGS2"
            STATE_HOWLS -> "HOWLS"
            STATE_LIE_DOWN -> "LIE_DOWN"
            STATE_WALKING_ON_LEGS -> "WALKING_ON_LEGS"
            STATE_BARKS -> "BARKS"
            STATE_SHAKES -> "SHAKES"
            STATE_SNIFF -> "SNIFF"
            STATE_PUT_STICK -> "PUT_STICK"
            STATE_TAKE_STICK -> "TAKE_STICK"
            STATE_TURN_WALK_2_RUN -> "TURN_WALK2RUN"
            STATE_WAIT_TAIL -> "WAIT_TAIL"
            STATE_WAIT_HEAD -> "WAIT_HEAD"
            STATE_ALLOW_HEAD -> "ALLOW_HEAD"
            STATE_RUN_TO_OFFSCREEN -> "RUN_TO_OFFSCREEN"
            STATE_RUN_FROM_OFFSCREEN -> "RUN_FROM_OFFSCREEN"
            STATE_PET -> "PET"
            STATE_SET_AUTO_ALLOW_HEAD -> "SET_AUTO_ALLOW_HEAD"
            STATE_SIT_IDLE -> "SIT_IDLE"
            else -> super.getStateName(nextState)
        }
    }

    /**
     * Stops listening, restores the stick bone, and, if the dog is removed during a fetch, marks
     * the play as ended so it does not wait for this dog.
     */
    override fun onRemove() {
        super.onRemove()
        eventBus.removeListener(this)
        setStickBone("stick", "Stick-stick")
        val game = dogPlay
        if (fetching && game != null) {
            game.setGameEnded(true)
        }
    }

    override fun onInitialize() {
        // The display object is hidden and the sausage slot cleared before base initialisation.
        displayObject.setVisible(false)
        setSausageVisible(false)
        super.onInitialize()
        eventBus.addListener("dog_fetch_start", this)
        eventBus.addListener("dog_fetch_finish", this)
        eventBus.addListener("dog_fetch_sausage", this)
        eventBus.addListener("dog_fetch_jump", this)
        eventBus.addListener("dog_fetch_catch", this)
        eventBus.addListener("dog_fetch_throwover_start", this)
        eventBus.addListener("dog_fetch_go_to_initial", this)
        eventBus.addListener("dog_fetch_pet", this)
        // check throws IllegalStateException unless the display scale is within 1e-6 of this
        // value. "dog_fetch_start" divides the stick's scale by this display scale.
        check(abs(displayObject.getScale() - 0.09374999f) < 1.0E-6f)
    }

    /**
     * dt arrives in milliseconds and is turned into seconds capped at 0.1, so a 250 ms frame
     * counts as 0.1 s. The depth easing at the end runs after every branch except the two wait
     * states, which return early while waiting.
     */
    override fun updateState(dt: Long) {
        super.updateState(dt)
        val dt2 = min(dt * 0.001f, 0.1f)
        val currentState = getCurrentState()
        if (currentState != 3) {
            if (currentState != STATE_TURN && currentState != STATE_TURN_WALK_2_RUN) {
                // Eases toward a spot 65 units left of and 1 unit deeper than the play position,
                // with a factor of exp(-2·dt). At dt 0.1 the factor is about 0.819, so roughly 18%
                // of the gap closes per frame.
                if (currentState == STATE_PET) {
                    val dogScript =
                        dogPlay ?: throw IllegalArgumentException("Required value was null.")
                    val playPosition = dogScript.getPosition()
                    playPosition.getData()[0] = playPosition.getData()[0] + -65.0f
                    playPosition.getData()[1] = playPosition.getData()[1] + 1.0f
                    val damping = exp((-dt2 * 2.0f).toDouble()).toFloat()
                    displayObject.setWorldX(
                        playPosition.getData()[0] + (displayObject.getWorldX() - playPosition.getData()[0]) * damping
                    )
                    displayObject.setWorldZ(
                        playPosition.getData()[1] + (displayObject.getWorldZ() - playPosition.getData()[1]) * damping
                    )
                    advanceTrack(0, dt2)
                } else if (currentState == STATE_EAT_SAUSAGE) {
                    // The block given to advanceTrack hides the sausage slot again.
                    advanceTrack(0, dt2) {
                        setSausageVisible(false)
                    }
                } else if (currentState == STATE_RUN_TO_OFFSCREEN) {
                    // Moves toward the point chosen in changeState; isTimeUp(50) then returns the
                    // dog to 3.
                    moveToPoint(1, getStateParam(), dt2)
                    if (isTimeUp(50.0f)) {
                        changeState(3)
                    }
                } else if (currentState == STATE_JUMP) {
                    // The catch event handed to advanceTrack shows the stick, because JUMP armed
                    // stickHeld.
                    advanceTrack(0, dt2) {
                        handleFetchEvent(EventBus.Event("dog_fetch_catch", this))
                    }
                } else if (currentState == STATE_PUT_STICK) {
                    val trackEntry = tracks[2] ?: throw IllegalStateException(
                        "Required value was null."
                    )
                    // The fractional track progress is clamped to 0..1 and mapped through
                    // linearStep with edges 0.55 then 0.45.
                    val n = min(max(trackEntry.getTrackTime() / trackEntry.getTrackDuration() % 1.0f, 0.0f), 1.0f)
                    setStickProgress(MathUtils.linearStep(n, 0.55f, 0.45f))
                    val stickActor = getStickActor()
                    // While the slot is below half visible, the ground stick is placed at the
                    // dog's x plus the rotationStart offset, at that fixed height, 1 unit deeper,
                    // unrotated and visible, so it stands in for the mouth stick.
                    if (stickActor != null && stickProgress < 0.5f) {
                        stickActor.setWorldX(displayObject.getWorldX() + GrandpaDogPlay.rotationStart.getData()[0])
                        stickActor.setWorldY(GrandpaDogPlay.rotationStart.getData()[1])
                        stickActor.setWorldZ(displayObject.getWorldZ() + 1f)
                        stickActor.setRotation(0.0f)
                        stickActor.setVisible(true)
                    }
                    advanceTrack(2, dt2) {
                        // The stick slot is reset to hidden through advanceTrack.
                        setStickProgress(0f)
                    }
                } else if (currentState == STATE_TAKE_STICK) {
                    val trackEntry = tracks[2]
                    val stickActor = getStickActor()
                    if (trackEntry != null && stickHeld && stickActor != null) {
                        // The stick actor eases toward the mouth offset with a factor of exp(-dt).
                        // At dt 0.1 the factor is about 0.905, so about 10% of the gap closes per
                        // frame, and its depth snaps to the dog's.
                        val damping = exp((-dt2 * 1.0f).toDouble()).toFloat()
                        val x1: Float = stickActor.getWorldX()
                        val x2: Float = displayObject.getWorldX() + GrandpaDogPlay.stickRotationRange.getData()[0]
                        val targetX: Float = x2 + (x1 - x2) * damping
                        stickActor.setWorldX(targetX)
                        val y1: Float = stickActor.getWorldY()
                        val y2: Float = displayObject.getWorldY() + GrandpaDogPlay.stickRotationRange.getData()[1]
                        val targetY: Float = y2 + (y1 - y2) * damping
                        stickActor.setWorldY(targetY)
                        stickActor.setWorldZ(displayObject.getWorldZ())
                        val trackTime = trackEntry.getTrackTime() / trackEntry.getTrackDuration()
                        val progress = (trackTime % 1.0f)
                        setStickProgress(
                            MathUtils.linearStep(
                                progress, 0.45f, 0.51666665f
                            )
                        )
                        // At full progress the catch fires. The catch clears stickHeld, so this
                        // branch and the completion handler below cannot dispatch twice.
                        if (stickProgress > 0.9999f) {
                            handleFetchEvent(EventBus.Event("dog_fetch_catch", this))
                        }
                    }
                    advanceTrack(2, dt2) {
                        handleFetchEvent(EventBus.Event("dog_fetch_catch", this))
                    }
                } else if (currentState == STATE_WAIT_TAIL) {
                    if (getStateParam() != 0) {
                        // The countdown is reduced by the raw frame time capped at 50 ms; with 16
                        // ms frames, 300 ms lasts about 19 frames. The block reports true once it
                        // runs out.
                        updateTimer(dt2) {
                            duration = duration - min(50L, dt)
                            duration <= 0L
                        }
                        return
                    }
                    changeState(3)
                } else if (currentState == STATE_WAIT_HEAD) {
                    if (getStateParam() != 0) {
                        // Waits on the head track; the block zeroes the head mix.
                        advanceTrack(2, dt2) {
                            setTrackMix(2, 0f)
                        }
                        return
                    }
                    changeState(3)
                } else {
                    // These one-shot states only advance their body animation on track 0.
                    when (currentState) {
                        STATE_STOP_RUN, STATE_START_RUN, STATE_PEEING, STATE_SIT, STATE_SCRATCHING, STATE_GETUP,
                        STATE_FRIENDS, STATE_DIGS_1, STATE_DIGS_2, STATE_HOWLS, STATE_LIE_DOWN, STATE_WALKING_ON_LEGS,
                        STATE_BARKS, STATE_SHAKES, STATE_SNIFF, STATE_SIT_IDLE -> advanceTrack(0, dt2)
                    }
                }
            } else {
                if (getCurrentState() == STATE_TURN && fetching) {
                    val dogScript = dogPlay
                    if (dogScript != null) {
                        // During a fetch turn, the depth is blended toward the play's depth plus a
                        // jitter of 6·nextRandom()−3. The weight is the x distance over 100,
                        // clamped to 0..1, so at 50 units half of the current offset is kept, and
                        // at 100 or more the depth is unchanged.
                        val distance = abs(displayObject.getWorldX() - dogScript.displayObject.getWorldX())
                        val weight = min(max(distance / 100.0f, 0.0f), 1.0f)
                        val target = dogScript.displayObject.getWorldZ() + (6.0f * nextRandom() + -3.0f)
                        displayObject.setWorldZ(target + (displayObject.getWorldZ() - target) * weight)
                    }
                }
                val trackEntry = tracks[0]
                // A missing or finished track 0 ends the turn. The facing index and a
                // quarter-speed push in the facing direction are applied before returning to state
                // 3.
                if (trackEntry == null || trackEntry.isComplete) {
                    setDirection(oppositeDirection(getDirection()))
                    setVelocityValue(Vector3(speed * 0.25f * blend.sign, 0f, 0f))
                    applyDirection()
                    changeState(3)
                }
            }
        } else {
            // Idle state 3 is re-entered through the base class every frame so that it can start
            // the next queued command.
            super.changeState(3, 0)
        }
        // Depth eases toward zLerpTarget with a factor of exp(-3·dt); at dt 0.1 about 26% of the
        // gap closes per frame.
        if (zLerpTime > 0.0f) {
            zLerpTime -= dt2
            displayObject.setWorldZ(
                zLerpTarget + (displayObject.getWorldZ() - zLerpTarget) * exp((-dt2 * 3.0f).toDouble()).toFloat()
            )
        }
    }

    override fun onEvent(e: Any?) {
        // Any payload that is not an EventBus.Event throws ClassCastException here.
        handleFetchEvent(e as EventBus.Event)
    }

    override fun getTrackTimeScale(track: Int, name: String): Float {
        // Walking plays at 0.56 and both jump animations at 1; all others use the base class's
        // scale.
        return if (name == "walk/default") 0.56f else if (name == animationNames[0] || name == animationNames[1]) 1f else super.getTrackTimeScale(track, name)
    }

    /**
     * Depth and direction are ignored; only the current prefix picks the walk animation.
     */
    override fun getWalkAnimation(depth: Float, away: Boolean): String = "$prefix/default"

    override fun getIgnoredAnimations(): Set<String> {
        val s = super.getIgnoredAnimations()
        // Adds the idle one-shot animations (table indices 3 to 13) to the base class's ignored
        // set.
        val pre = setOf(
            animationNames[3],
            animationNames[4],
            animationNames[5],
            animationNames[6],
            animationNames[7],
            animationNames[8],
            animationNames[9],
            animationNames[10],
            animationNames[11],
            animationNames[12],
            animationNames[13]
        )
        return s + pre
    }

    fun getEventDispatcher(): EventDispatcher {
        return eventDispatcher
    }

    /** True while the dog stands idle with nothing queued: in a fetch, waiting for grandpa's next move. */
    val isReady: Boolean get() = getCurrentState() == 3 && !hasQueuedStates()
    /**
     * Same value as isReady.
     */
    val isWaiting: Boolean get() = isReady

    fun isFetching(): Boolean {
        return this.fetching
    }

    /**
     * Most branches only queue commands with postCommand, which run in order once the dog is
     * ready. Commands below 1000 go to the base class's changeState, and commands from 1000 up go
     * to this class's states.
     */
    open fun handleFetchEvent(e: EventBus.Event) {
        val type = e.type
        when (type) {
            "dog_fetch_sausage" -> {
                postCommand(4, 1000)
                postCommand(12, GrandpaDogPlay.defaultAngle)
                postCommand(13, 27)
                postCommand(17, 1)
                postCommand(8)
                postCommand(11, 1)
                postCommand(STATE_EAT_SAUSAGE)
            }

            "dog_fetch_pet" -> {
                // The head overlay is turned off for the petting and turned back on after it.
                postCommand(STATE_ALLOW_HEAD, 0)
                postCommand(STATE_PET)
                postCommand(STATE_ALLOW_HEAD, 1)
            }

            "dog_fetch_finish" -> {
                // The stick bone is restored even when no fetch is running; the rest runs only for
                // an active fetch.
                setStickBone("stick", "Stick-stick")
                if (!this.fetching) {
                    return
                }
                this.fetching = false
                setStickProgress(0.0f)
                clearTracks()
            }

            "dog_fetch_catch" -> {
                // Only a held stick dispatches, clears the hold and shows the stick, so repeated
                // catch events are harmless.
                if (this.stickHeld) {
                    this.eventDispatcher.dispatch()
                    this.stickHeld = false
                    setStickProgress(1.0f)
                }
            }

            "dog_fetch_start" -> {
                // The event's target, when present, is linked to the dog. The stick's scale is
                // divided by the dog's display scale so that it keeps the play's size once
                // attached.
                e.target?.let { linkWith(it) }
                addStick(
                    "Stick-stick",
                    "Stick/stick", 0.0f,
                    GrandpaDogPlay.stickScale.getData()[1] / displayObject.getScale(),
                    -20.0f, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, true, "stick"
                )
                setStickProgress(0.0f)
                setSausageVisible(false)
                val flags = e.value
                this.fetching = true
                clearTracks()
                // The dog's own queued walk and finish give way to the fetch.
                clearQueue()
                // Bit 1: start at the first position table point instead of running in
                if ((flags and 1) != 0) {
                    // The dog is placed 30 units deeper than the first table point, stopped, reset
                    // in pose and turned to direction 2, without any entry animation.
                    val start = getPositionTable().getEntry(0).getPoint()
                    displayObject.setWorldX(start.getData()[0])
                    displayObject.setWorldZ(start.getData()[1] + 30.0f)
                    val velocity = getVelocity()
                    velocity.getData()[0] = 0.0f
                    velocity.getData()[1] = 0.0f
                    velocity.getData()[2] = 0.0f
                    resetPose()
                    setDirection(2)
                    applyDirection()
                } else {
                    // Without that bit, the dog runs in, turns to facing 1, walks and then stops.
                    postCommand(STATE_START_RUN)
                    postCommand(12, 0)
                    postCommand(13, 30)
                    postCommand(15, 5)
                    postCommand(STATE_TURN, 1)
                    postCommand(8)
                    postCommand(12, 0)
                    postCommand(13, 30)
                    postCommand(11, 0)
                }
                // Both paths end sitting; changeState(3) lets the queue start at once.
                postCommand(STATE_SIT)
                changeState(3)
            }

            "dog_fetch_jump" -> {
                postCommand(4, 1500)
                postCommand(STATE_JUMP)
                postCommand(12, -90)
                postCommand(13, 27)
                postCommand(17, 1)
                postCommand(11, 1)
                postCommand(17, 0)
                postCommand(19, 0)
                postCommand(STATE_PUT_STICK, 0)
            }

            "dog_fetch_throwover_start" -> {
                postCommand(4, 750)
                postCommand(STATE_ALLOW_HEAD, 0)
                postCommand(STATE_WAIT_TAIL, 0)
                postCommand(STATE_WAIT_HEAD, 0)
                postCommand(STATE_TURN_WALK_2_RUN, 0)
                postCommand(12, 0)
                postCommand(13, 30)
                postCommand(11, 23)
                postCommand(STATE_STOP_RUN, 0)
                // The event value, negated, becomes the parameter of the command before the stick
                // pickup.
                postCommand(12, -e.value)
                postCommand(13, 30)
                postCommand(11, 5)
                postCommand(STATE_TAKE_STICK)
                postCommand(STATE_ALLOW_HEAD, 1)
                postCommand(STATE_TURN_WALK_2_RUN, 1)
                postCommand(12, 0)
                postCommand(13, 30)
                postCommand(11, 23)
                postCommand(12, -90)
                postCommand(13, 27)
                postCommand(17, 1)
                postCommand(11, 1)
                postCommand(17, 0)
                postCommand(19, 0)
                postCommand(STATE_PUT_STICK, 0)
            }

            "dog_fetch_go_to_initial" -> {
                postCommand(STATE_ALLOW_HEAD, 0)
                // One of two return routes is picked at random: a walk with waits, a turn and a
                // run start, or a combined turn into a run. Both then share the run back, turn,
                // stop and sit, and end by re-enabling the head.
                if (this.fetchRandom.nextBoolean()) {
                    postCommand(12, 0)
                    postCommand(13, 27)
                    postCommand(11, 1)
                    postCommand(STATE_WAIT_TAIL)
                    postCommand(STATE_WAIT_HEAD)
                    postCommand(STATE_TURN, 0)
                    postCommand(STATE_START_RUN)
                } else {
                    postCommand(STATE_WAIT_TAIL, 0)
                    postCommand(STATE_WAIT_HEAD, 0)
                    postCommand(STATE_TURN_WALK_2_RUN, 0)
                }

                postCommand(12, 0)
                postCommand(13, 30)
                postCommand(11, 5)
                postCommand(STATE_WAIT_TAIL, 0)
                postCommand(STATE_WAIT_HEAD, 0)
                postCommand(STATE_TURN, 1)
                postCommand(STATE_STOP_RUN, 0)
                postCommand(12, 0)
                postCommand(13, 30)
                postCommand(11, 0)
                postCommand(STATE_SIT, 0)
                postCommand(STATE_ALLOW_HEAD, 1)
            }
            else -> {}
        }
    }

    /**
     * Custom state numbers start at 1000 with gaps; changeState and updateState send anything
     * below 1000 to the base class.
     */
    companion object {
        private const val STATE_TURN = 1000
        private const val STATE_STOP_RUN = 1005
        private const val STATE_START_RUN = 1006
        private const val STATE_JUMP = 1007
        private const val STATE_PEEING = 1008
        private const val STATE_SIT = 1009
        private const val STATE_SCRATCHING = 1010
        private const val STATE_GETUP = 1011
        private const val STATE_FRIENDS = 1014
        private const val STATE_DIGS_1 = 1015
        private const val STATE_DIGS_2 = 1016
        private const val STATE_HOWLS = 1017
        private const val STATE_LIE_DOWN = 1018
        private const val STATE_WALKING_ON_LEGS = 1019
        private const val STATE_BARKS = 1022
        private const val STATE_SHAKES = 1023
        private const val STATE_SNIFF = 1024
        private const val STATE_PUT_STICK = 1027
        private const val STATE_TAKE_STICK = 1028
        private const val STATE_TURN_WALK_2_RUN = 1029
        private const val STATE_WAIT_TAIL = 1030
        private const val STATE_WAIT_HEAD = 1031
        private const val STATE_ALLOW_HEAD = 1032
        private const val STATE_EAT_SAUSAGE = 1033
        private const val STATE_RUN_TO_OFFSCREEN = 1034
        private const val STATE_RUN_FROM_OFFSCREEN = 1035
        private const val STATE_PET = 1036
        private const val STATE_SET_AUTO_ALLOW_HEAD = 1037
        private const val STATE_SIT_IDLE = 1038
    }
}
