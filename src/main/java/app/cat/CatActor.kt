/*
 * Drives a cat character on top of a shared actor-command base. Construction sets movement
 * tunables, and setState handles custom states numbered 1000 and up by starting an animation and
 * doing any per-state setup. updateState then advances those states each tick, mostly waiting for
 * track 0 to complete before switching to state 3. Z-move states capture a start ground position
 * and an offset in setState, and updateState interpolates world X and Z from the track's progress.
 * Variation 1 of ACTION parents the cat skeleton to the host's "cat" slot and variation 2 releases
 * it. Every tick ends with optional Z smoothing toward zTarget, then clampWorldZ.
 */
package app.cat

import app.character.ActorCommands
import app.character.getHost
import app.character.getLandscape
import app.character.getSpine
import rs.lib.mp.gl.actor.Actor
import direction.directionSign
import direction.oppositeDirection
import math.Curve
import math.MathUtils
import math.Vector2
import math.Vector3
import kotlin.random.Random
import rs.core.logMessage
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

abstract class CatActor(actor: Actor) : ActorCommands("cat", actor) {

    companion object

    /**
     * Seconds of Z smoothing left; updateState counts it down and, while it is positive, pulls
     * worldZ toward zTarget.
     */
    @set:JvmName("zSmoothTimeValue") private var zSmoothTime = 0f
    /**
     * Target for the Z smoothing, set through setZTarget; read only while zSmoothTime is above
     * zero.
     */
    private var zTarget = 0f

    /**
     * Progress-to-fraction curves built in setState for states 1013 to 1016 and read only by those
     * states in updateState; reading them before one of those states has started would throw
     * because they are lateinit.
     */
    private lateinit var zMoveTransformX: Curve
    private lateinit var zMoveTransformZ: Curve

    /**
     * Position of bone38 with the tree_idle pose applied, captured once in doStart;
     * computeDetachPosition depends on it, so doStart must run before any detach.
     */
    private lateinit var idleBone38Pos: Vector2
    /**
     * Current attach status; setAttached compares against it so repeated calls with the same value
     * do nothing.
     */
    private var attached = false

    /** Ground position captured when a Z-move starts; used by animated Z-move states. */
    private var zMoveStartPos = Vector2()

    /** Offset from the start position to the Z-move target (XZ plane). */
    private var zMoveOffset = Vector2()

    /**
     * Indexed animation table: ACTION uses its variation directly as an index (0 to 10), the
     * Z-move states use indices 4, 5, 7, 8, 9 and 10, and getIgnoredAnimations uses 0, 2 and 3. An
     * ACTION variation above 10 would throw ArrayIndexOutOfBoundsException.
     */
    private val animNames = arrayOf(
        "idle/tree/tree_up",          // 0
        "idle/tree/tree_idle",        // 1
        "idle/tree/tree_dwn",         // 2
        "idle/tree/tree_dwn_turn",    // 3
        "walk/transition/0-to-0_tree",      // 4
        "walk/transition/0_tree-to-0",      // 5
        "idle/tree/tree_up_bird_1",   // 6
        "walk/transition/0_tree_to_0_bench",     // 7
        "walk/transition/0_bench_to_0_tree",     // 8
        "walk/transition/0_bench-to-0_backyard_no", // 9
        "walk/transition/0_backyard-to-0_bench_no"  // 10
    )

    init {
        setIdleWeight(1.0f)
        setIdleInterval(60.0f)
        setMoveTimeToPause(200f)
        setSpeedMode(ActorCommands.SpeedMode.BY_ANIMATION)
        setRunWeight(1.0f)
        setWalkSpeed(0.55f)
        setTurnSpeed(0.4f)
        // nextFloat returns a value in [0, 1), so each cat gets a scale in [0.9, 1.1); for example
        // 0.5 gives 1.0.
        setScaleFactor(Random.nextFloat() * 0.2f + 0.9f)
        setRunSpeed(2.0f)
        setRunInterval(10.0f)
    }

    override fun getIgnoredAnimations(): Set<String> {
        // Adds tree_up, tree_dwn and tree_dwn_turn to whatever the base already ignores.
        return super.getIgnoredAnimations() + setOf(animNames[0], animNames[2], animNames[3])
    }

    override fun doStart() {
        view.isVisible = false
        // Applies the tree_idle pose and updates at time zero before bone38 is read, so the stored
        // position reflects that pose rather than the setup pose.
        getSpine().state.setAnimation(0, animNames[1], true)
        getSpine().update(0f)
        idleBone38Pos = getSkeleton().getBonePosition("bone38")

        super.doStart()
    }

    /**
     * Returns bone38's current position plus (5, -8), scaled by the host spine actor's scale; with
     * bone38 at (10, 20) and scale 2, the result is (30, 24).
     */
    private fun computeAttachOffset(): Vector2 {
        val offset = Vector2(5f, -8f)
        return getSkeleton()
            .findBone("bone38")
            .getPosition()
            .add(offset)
            .mul(getHost().getSpineActor().scale)
    }

    /**
     * Takes the host's "cat" bone world position, subtracts the idle bone38 position with X
     * mirrored by the facing sign, and adds (4, -14). Example: bone (100, 50), idle (10, 20), sign
     * -1 gives (110, 30) and then (114, 16). copy() keeps the mirroring from altering
     * idleBone38Pos.
     */
    private fun computeDetachPosition(): Vector2 {
        val offset = Vector2(4f, -14f)
        val catBoneWorldPos = getHost().getSpineActor().getBoneWorldPosition("cat")
        return catBoneWorldPos
            .sub(
                idleBone38Pos
                    .copy()
                    .apply {
                        getValues()[0] *= directionSign(getSkeleton().direction)
                    }
            )
            .add(offset)
    }

    private fun setAttached(value: Boolean) {
        if (value == attached) return
        attached = value

        // Throws IllegalArgumentException when the host has no spine object; this runs after the
        // attached flag has already been updated.
        val hostSpine = requireNotNull(getHost().getSpineObject())

        if (attached) {
            val offset = computeAttachOffset()
            // Parents this cat's spine to the host's "cat" slot, with the offset from
            // computeAttachOffset as the position arguments and a scale argument derived from the
            // view and host container scales.
            hostSpine.attachSkeletonToSlot(
                "cat",
                "cat",
                0f,
                -view.scale / getHost().getContainer().scale,
                0f,
                0f,
                0f,
                offset.getValues()[0],
                offset.getValues()[1],
                0f,
                true,
                getSpine()
            )

            // While attached, the skeleton is drawn through the host slot, so the standalone view
            // is hidden.
            view.isVisible = false
        } else {
            // doDispose calls this after the base dispose, so a disposed view is not moved or
            // shown; the slot is removed in either case.
            if (!view.isDisposed) {
                view.setWorldPositionXY(computeDetachPosition())
                view.isVisible = true
            }
            hostSpine.removeSkeletonFromSlot("cat")
        }
    }

    /**
     * Caps worldZ only in nav zone 2, and only when that zone's surface point has a second
     * component of at least 0.1. For example, worldZ 300 against a surface of 250 becomes 250,
     * while worldZ 200 is left unchanged.
     */
    private fun clampWorldZ() {
        val groundPos = getGroundPosition()
        if (getNavGraph().getZoneAt(groundPos) != 2) return
        val surfacePos = getNavGraph().findSurfacePoint(groundPos)
        if (surfacePos.getValues()[1] < 0.1f) return
        view.worldZ = min(view.worldZ, surfacePos.getValues()[1])
    }

    override fun updateState(dt: Long) {
        super.updateState(dt)

        // dt arrives in milliseconds; a 16 ms tick becomes 0.016 s.
        val dtSec = dt * 0.001f

        when (getCurrentState()) {
            // TURN: damps velocity toward zero until track 0 is empty or complete. It then flips
            // the direction, sets X velocity to speed times facing sign divided by acceleration
            // time (speed 0.55, sign -1 and time 2 give -0.275), applies the speed factor for the
            // walk prefix, and switches to state 3.
            1000 -> {
                dampVelocity3d(Vector3(0f), 4f, dtSec)
                val entry = getTrackEntries()[0]
                if (entry == null || entry.isComplete) {
                    setMoveDirection(oppositeDirection(getMoveDirection()))
                    getVelocity().getComponents()[0] = 0f
                    getVelocity().getComponents()[1] = 0f
                    getVelocity().getComponents()[2] = 0f
                    val walkSpeed = getSpeed() * directionSign(getMoveDirection())
                    getVelocity().getComponents()[0] = walkSpeed / getAccelerationTime()
                    if (getMoveAnimPrefix() == "walk") {
                        getVelocity().getComponents()[0] *= getSpeedFactor()
                    }
                    applyDirection()

                    setState(3)
                }
            }
            1001 -> {
                // Direction 2 counts as positive X and any other value as negative.
                val dir = if (getMoveDirection() == 2) 1f else -1f
                dampVelocity2d(Vector2(getSpeed() * dir, 0f), 4f, dtSec)
                val entry = getTrackEntries()[0]
                if (entry == null || entry.isComplete) {
                    setState(3)
                }
            }
            1002 -> {
                val dir = if (getMoveDirection() == 2) 1f else -1f
                // START_RUN eases toward run speed with 2, while STOP_RUN above uses 4; both leave
                // when the track ends.
                dampVelocity2d(Vector2(getSpeed() * dir, 0f), 2f, dtSec)
                val entry = getTrackEntries()[0]
                if (entry == null || entry.isComplete) {
                    setState(3)
                }
            }
            // For idle-style states, getMoveSpeed is nonzero only in set windows of certain
            // animations. When it is zero, the damping duration falls back to 4 instead of the
            // acceleration time.
            1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011 -> {
                val dir = if (getMoveDirection() == 2) 1f else -1f
                val speed = getMoveSpeed()
                val duration = if (speed > 0f) getAccelerationTime() else 4f
                dampVelocity2d(Vector2(speed * dir, 0f), duration, dtSec)
                val entry = getTrackEntries()[0]
                if (entry == null || entry.isComplete) {
                    setState(3)
                }
            }
            1012 -> {
                when (getCurrentVariation()) {
                    0 -> {
                        // Pull the cat toward the detach point with a steeply accelerating ease
                        val te = checkNotNull(getTrackEntries()[0])
                        // Track progress wrapped to [0, 1); raising it to the fourth power makes
                        // the pull tiny early on and strong late (progress 0.5 gives alpha
                        // 0.0625).
                        val progress = (te.trackTime / te.trackDuration) % 1f
                        val alpha = progress * (progress * progress * progress)
                        // Target XY is the detach position, and its third component is the second
                        // value of nav point 8. Each tick moves the view by alpha times the
                        // remaining gap, so the approach speeds up as the track proceeds.
                        val targetPos = Vector3(
                            computeDetachPosition(),
                            getNavGraph().getPoint(8).copy().getValues()[1]
                        )
                        val worldPosition = view.worldPosition
                        val dp = Vector3(
                            targetPos.getComponents()[0] - worldPosition.getComponents()[0],
                            targetPos.getComponents()[1] - worldPosition.getComponents()[1],
                            targetPos.getComponents()[2] - worldPosition.getComponents()[2]
                        )
                        val step = Vector3(
                            dp.getComponents()[0] * alpha,
                            dp.getComponents()[1] * alpha,
                            dp.getComponents()[2] * alpha
                        )
                        view.worldPosition = Vector3(
                            worldPosition.getComponents()[0] + step.getComponents()[0],
                            worldPosition.getComponents()[1] + step.getComponents()[1],
                            worldPosition.getComponents()[2] + step.getComponents()[2]
                        )
                        // Bleeds velocity by 30 percent per tick so base movement does not fight
                        // the scripted pull.
                        val velocity = getVelocity()
                        setVelocity(
                            Vector3(
                                velocity.getComponents()[0] * 0.7f,
                                velocity.getComponents()[1] * 0.7f,
                                velocity.getComponents()[2] * 0.7f
                            )
                        )
                    }
                    2 -> {
                        val targetPos = getNavGraph().getPoint(8).copy()
                        // k = e^(-dt) closes a fixed share of the gap each second regardless of
                        // frame rate; at 16 ms k is about 0.984, so about 1.6 percent of the gap
                        // closes that tick. X and Z head to nav point 8 and Y heads to 0.
                        val k = exp(-dtSec * 1f)
                        view.worldX = targetPos.getValues()[0] + (view.worldX - targetPos.getValues()[0]) * k
                        view.worldY = (view.worldY - 0f) * k + 0f
                        view.worldZ = targetPos.getValues()[1] + (view.worldZ - targetPos.getValues()[1]) * k
                    }
                }
                // The callback flips and reapplies the facing direction, but only for variations 2
                // and 6.
                advanceTrack(0, dtSec) {
                    val variation = getCurrentVariation()
                    if (variation == 2 || variation == 6) {
                        setMoveDirection(oppositeDirection(getMoveDirection()))
                        applyDirection()
                    }
                }
            }
            1013, 1014, 1015, 1016 -> {
                // checkNotNull throws IllegalStateException if track 0 is empty during a Z-move.
                val te = checkNotNull(getTrackEntries()[0])
                if (te.isComplete) {
                    setState(3)
                } else {
                    val projector = getLandscape().getProjector()
                    val progress = (te.trackTime / te.trackDuration) % 1f
                    // worldZ is set before X because groundToWorldX takes the new worldZ. Each
                    // axis interpolates from the start by the curve value; Z goes in world space
                    // between the projected start and end depths.
                    val zt = zMoveTransformZ.evaluate(progress)
                    val startZ = projector.groundToWorldZ(zMoveStartPos.getValues()[1])
                    view.worldZ = startZ +
                            (projector.groundToWorldZ(zMoveStartPos.getValues()[1] + zMoveOffset.getValues()[1]) - startZ) * zt
                    val xt = zMoveTransformX.evaluate(progress)
                    val targetX = zMoveStartPos.getValues()[0] + zMoveOffset.getValues()[0] * xt
                    view.worldX = projector.groundToWorldX(targetX, view.worldZ)
                }
            }
            1017, 1018 -> {
                val te = checkNotNull(getTrackEntries()[0])
                if (te.isComplete) {
                    // On completion, flips the direction and sets the starting X velocity as in
                    // TURN, but without the walk speed factor, then returns to state 3.
                    setMoveDirection(oppositeDirection(getMoveDirection()))
                    applyDirection()
                    getVelocity().getComponents()[0] = 0f
                    getVelocity().getComponents()[1] = 0f
                    getVelocity().getComponents()[2] = 0f
                    val walkSpeed = getSpeed() * directionSign(getMoveDirection())
                    getVelocity().getComponents()[0] = walkSpeed / getAccelerationTime()
                    setState(3)
                } else {
                    val projector = getLandscape().getProjector()
                    // Half a sine period over the track: Z follows a smoothstep of 0.5 - 0.5cos,
                    // and X bulges sideways by up to 50 units and returns. At progress 0.5, zt and
                    // its smoothstep are both 0.5 and the X offset is the full 50 times the facing
                    // sign.
                    val angle = ((te.trackTime / te.trackDuration) % 1f) * PI
                    // Sideways arc out and back while Z eases toward the target
                    val zt = -cos(angle).toFloat() * 0.5f + 0.5f
                    val startZ = projector.groundToWorldZ(zMoveStartPos.getValues()[1])
                    view.worldZ = startZ +
                            (projector.groundToWorldZ(zMoveStartPos.getValues()[1] + zMoveOffset.getValues()[1]) - startZ) * (zt * zt * (3f - zt * 2f))
                    val xt = sin(angle).toFloat()
                    val targetX = zMoveStartPos.getValues()[0] + xt * 50f * directionSign(getMoveDirection())
                    view.worldX = projector.groundToWorldX(targetX, view.worldZ)
                }
            }
        }

        if (zSmoothTime > 0f) {
            zSmoothTime -= dtSec
            // The gap decays by e^(-2dt) per tick; a gap of 100 shrinks to about 13.5 after one
            // second of smoothing.
            view.worldZ = zTarget + (view.worldZ - zTarget) * exp(-dtSec * 2f)
        }

        // Runs last each tick, so neither scripted motion nor smoothing can leave the cat above
        // the zone 2 surface cap.
        clampWorldZ()
    }

    override fun getTurnAnim(cur: String, next: String): kotlin.Array<String>? {
        val currentDir = getAnimDirectionAngle(cur)
        val targetDir = getAnimDirectionAngle(next)
        // Skips the turn animation only when both direction angles are nonzero and differ by less
        // than 90; a zero angle on either side always yields prefix + "/turn".
        if (currentDir != 0 && targetDir != 0 && Math.abs(currentDir - targetDir) < 90) {
            return null
        }
        return kotlin.Array(1) { getMoveAnimPrefix() + "/turn" }
    }

    override fun getTransitionAnim(walkAnim: String, toInverted: Boolean): String? {
        // Only walk/45 going to inverted and walk/from_45 going to non-inverted get a transition,
        // built on the current move prefix; everything else returns null.
        return when (walkAnim) {
            "walk/45" -> if (toInverted) getMoveAnimPrefix() + "/45_to_90"
            else null

            "walk/from_45" -> if (!toInverted) getMoveAnimPrefix() + "/from_45_to_from_90"
            else null

            else -> null
        }
    }

    protected fun setZTarget(targetZ: Float) {
        zTarget = targetZ
    }

    protected fun setZSmoothTime(time: Float) {
        zSmoothTime = time
    }

    /**
     * Rules are checked in order and the first match wins. walk/0→walk/turn returns 0.1 before the
     * turn-set rule would give 0.4, and idle/rubs→walk/0 returns 0.1 before the general
     * idle→walk/0 rule gives 0.25. Anything leaving a "/turn" mixes in 0.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        }
        if (cur.endsWith("/turn")) return 0f
        if (getTurnAnimsSet().contains(next)) return 0.4f
        if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
        if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
        if (cur == "walk/0" && next.startsWith("idle/")) return 0.25f
        if (cur == "idle/rubs" && next == "walk/0") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
        if (next == animNames[2]) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun getMoveSpeed(): Float {
        // Returns 0 when track 0 is empty. Progress here is not wrapped, so it can exceed 1 on a
        // looping track.
        val te = getSpine().state.getCurrent(0) ?: return 0f
        return when (val animName = te.animationName) {
            is String -> {
                val progress = te.trackTime / te.trackDuration
                val scale = getAnimSpeed() * getSpeedFactor()
                // Gates the scaled speed by progress; for example, shakes_off at progress 0.8
                // moves at full scale and at 0.7 stays still. rubs ramps up through
                // MathUtils.normalize over its second half.
                when (animName) {
                    "idle/turn_back_and_back" -> if (progress > 0.8f) scale else 0f
                    "idle/shakes_off" -> if (progress > 0.75f) scale else 0f
                    "walk/stop" -> if (progress < 0.75f) scale else 0f
                    "run/end" -> scale
                    "idle/rubs" -> {
                        if (progress > 0.5f) {
                            (MathUtils.normalize(progress, 0.5f, 1.0f)) * scale
                        } else {
                            0f
                        }
                    }
                    else -> super.getMoveSpeed()
                }
            }
            else -> 0f
        }
    }

    /**
     * Readable names for the custom states, used in the debug log in setState; other states go to
     * the base.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1001 -> "STOP_RUN"
            1002 -> "START_RUN"
            1003 -> "SIT"
            1004 -> "BUTTERFLY"
            1005 -> "LIE"
            1006 -> "GETUP"
            1007 -> "RUBS"
            1008 -> "SHAKE"
            1009 -> "STRETCH"
            1010 -> "LOOK_BACK"
            1011 -> "YAWN"
            1012 -> "ACTION"
            1013 -> "ZMOVE_TO_1"
            1014 -> "ZMOVE_FROM_1"
            1015 -> "ZMOVE_TO_BENCH"
            1016 -> "ZMOVE_FROM_BENCH"
            1017 -> "ZMOVE_TO_BACKYARD"
            1018 -> "ZMOVE_FROM_BACKYARD"
            else -> super.getStateName(state)
        }
    }

    override fun setState(state: Int, variation: Int) {
        if (isDebug()) logMessage("===" + view.name + ".setState(" + getStateName(state) + ", " + variation + ")")
        // States below 1000 belong to the base class; custom states record the state and variation
        // first, so the per-state code below reads the new values.
        if (state < 1000) {
            super.setState(state, variation)
            return
        }
        setCurrentState(state)
        setCurrentVariation(variation)
        when (getCurrentState()) {
            1000 -> {
                // (sign + 1) / 2 maps sign -1 to 0 and +1 to 1; when the variation already matches
                // the facing, no turn is played and the state jumps straight to 3.
                if (variation == (directionSign(getMoveDirection()) + 1) / 2) {
                    setState(3)
                    return
                }
                view.isVisible = true
                playAnimation(0, getMoveAnimPrefix() + "/turn", false)
            }
            1001 -> {
                playAnimation(0, "run/stop", false, true)
                // stopMove runs after run/stop is queued, whereas START_RUN calls startMove before
                // queuing run/start.
                stopMove()
            }
            1002 -> {
                view.isVisible = true
                startMove()
                playAnimation(0, "run/start", false, false)
            }
            1003 -> {
                playAnimation(0, "idle/seat", false, true)
            }
            1004 -> {
                playAnimation(0, "idle/jumping_butterfly", false, true)
            }
            1005 -> {
                playAnimation(0, "idle/lies_down", false, true)
            }
            1006 -> {
                playAnimation(0, "idle/rises", false, true)
                // Rising clears any residual velocity so the cat does not slide during the
                // animation.
                getVelocity().getComponents()[0] = 0f
                getVelocity().getComponents()[1] = 0f
                getVelocity().getComponents()[2] = 0f
            }
            1007 -> {
                playAnimation(0, "idle/rubs", false, true)
            }
            1008 -> {
                playAnimation(0, "idle/shakes_off", false, true)
            }
            1009 -> {
                playAnimation(0, "idle/stretching", false, true)
            }
            1010 -> {
                playAnimation(0, "idle/turn_back_and_back", false, true)
            }
            1011 -> {
                playAnimation(0, "idle/yawns_in_profile", false, true)
            }
            1012 -> {
                // The variation selects the animation; 0 also shows the view, 1 attaches to the
                // host slot, 2 detaches, and other variations only play.
                playAnimation(0, animNames[getCurrentVariation()], false)
                when (getCurrentVariation()) {
                    0 -> {
                        view.isVisible = true
                    }
                    1 -> {
                        setAttached(true)
                    }
                    2 -> {
                        setAttached(false)
                    }
                }
            }
            1013 -> {
                view.isVisible = true
                setMoveDirection(1)
                applyDirection()
                // checkNotNull throws IllegalStateException if playAnimation returns no entry; the
                // track duration is needed to normalize the curve keys.
                val trackEntry = checkNotNull(playAnimation(0, animNames[4], false))
                val trackDuration = trackEntry.trackDuration
                zMoveStartPos = toGroundCoords(view.worldPositionXZ)
                // The offset runs from nav point 5 shifted 160 units in X to nav point 8, in
                // ground coordinates, with X mirrored against the facing sign.
                zMoveOffset = toGroundCoords(getNavGraph().getPoint(8).copy())
                    .sub(toGroundCoords(getNavGraph().getPoint(5).copy().add(Vector2(160f, 0f))))
                zMoveOffset.getValues()[0] *= -directionSign(getMoveDirection())
                // 52 / 30 seconds as a fraction of the track; for a 10 s track that is about
                // 0.173. The curves key X from 0.35 to 0.9 and Z from 0 to 1 between such times.
                val startTime = 52 / 30f / trackDuration
                zMoveTransformX = Curve(
                    Vector2(startTime, 0.35f),
                    Vector2(201 / 30f / trackDuration, 0.9f)
                )
                zMoveTransformZ = Curve(
                    Vector2(startTime, 0.0f),
                    Vector2(211 / 30f / trackDuration, 1.0f)
                )
            }
            1014 -> {
                view.isVisible = true
                setMoveDirection(2)
                applyDirection()
                val trackEntry = checkNotNull(playAnimation(0, animNames[5], false))
                val trackDuration = trackEntry.trackDuration
                zMoveStartPos = toGroundCoords(view.worldPositionXZ)
                // The reverse path runs from point 8 to point 5 shifted 130 units, and X follows
                // the facing sign instead of its negative.
                zMoveOffset = toGroundCoords(getNavGraph().getPoint(5).copy().add(Vector2(130f, 0f)))
                    .sub(toGroundCoords(getNavGraph().getPoint(8).copy()))
                zMoveOffset.getValues()[0] *= directionSign(getMoveDirection())
                val startTime = 52 / 30f / trackDuration
                zMoveTransformX = Curve(
                    Vector2(startTime, 0.3f),
                    Vector2(201 / 30f / trackDuration, 0.9f)
                )
                zMoveTransformZ = Curve(
                    Vector2(startTime, 0.0f),
                    Vector2(211 / 30f / trackDuration, 1.0f)
                )
            }
            1015 -> {
                view.isVisible = true
                setMoveDirection(2)
                applyDirection()
                val trackEntry = checkNotNull(playAnimation(0, animNames[7], false))
                val trackDuration = trackEntry.trackDuration
                zMoveStartPos = toGroundCoords(view.worldPositionXZ)
                // Bench path: from point 8 to point 9 shifted 90 units, with keys starting at 49 /
                // 30 seconds into the track.
                zMoveOffset = toGroundCoords(getNavGraph().getPoint(9).copy().add(Vector2(90f, 0f)))
                    .sub(toGroundCoords(getNavGraph().getPoint(8).copy()))
                zMoveOffset.getValues()[0] *= directionSign(getMoveDirection())
                val startTime = 49 / 30f / trackDuration
                zMoveTransformX = Curve(
                    Vector2(startTime, 0.35f),
                    Vector2(196 / 30f / trackDuration, 0.9f)
                )
                zMoveTransformZ = Curve(
                    Vector2(startTime, 0.0f),
                    Vector2(206 / 30f / trackDuration, 1.0f)
                )
            }
            1016 -> {
                view.isVisible = true
                setMoveDirection(1)
                applyDirection()
                val trackEntry = checkNotNull(playAnimation(0, animNames[8], false))
                val trackDuration = trackEntry.trackDuration
                zMoveStartPos = toGroundCoords(view.worldPositionXZ)
                // The bench return reverses the offset in 1015 and mirrors X against the facing
                // sign, as in 1013.
                zMoveOffset = toGroundCoords(getNavGraph().getPoint(8).copy())
                    .sub(toGroundCoords(getNavGraph().getPoint(9).copy().add(Vector2(90f, 0f))))
                zMoveOffset.getValues()[0] *= -directionSign(getMoveDirection())
                val startTime = 49 / 30f / trackDuration
                zMoveTransformX = Curve(
                    Vector2(startTime, 0.35f),
                    Vector2(196 / 30f / trackDuration, 0.9f)
                )
                zMoveTransformZ = Curve(
                    Vector2(startTime, 0.0f),
                    Vector2(206 / 30f / trackDuration, 1.0f)
                )
            }
            1017 -> {
                view.isVisible = true
                playAnimation(0, animNames[9], false)
                zMoveStartPos = toGroundCoords(view.worldPositionXZ)
                // No facing is set here. updateState reads only the second component of this
                // offset for these states; X comes from its own sine arc.
                zMoveOffset = toGroundCoords(getNavGraph().getPoint(15).copy())
                    .sub(toGroundCoords(getNavGraph().getPoint(9).copy()))
                zMoveOffset.getValues()[0] *= directionSign(getMoveDirection())
            }
            1018 -> {
                view.isVisible = true
                playAnimation(0, animNames[10], false)
                zMoveStartPos = toGroundCoords(view.worldPositionXZ)
                // The backyard return uses the opposite point pair, from point 15 to point 9.
                zMoveOffset = toGroundCoords(getNavGraph().getPoint(9).copy())
                    .sub(toGroundCoords(getNavGraph().getPoint(15).copy()))
                zMoveOffset.getValues()[0] *= directionSign(getMoveDirection())
            }
        }
    }

    override fun doDispose() {
        super.doDispose()
        // Detaching after the base dispose clears the host slot; setAttached skips moving the view
        // once it is disposed.
        setAttached(false)
    }

}
