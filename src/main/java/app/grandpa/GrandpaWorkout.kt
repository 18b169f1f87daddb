/*
 * Runs grandpa's workout scene. onInitialize picks a start point, sends a skin command for the
 * mood's hat, places the actor and queues one of three exercise routines as numbered commands,
 * then hands off to the base scene. changeState handles each id of 2000 or above: it stores the id
 * and argument and plays the matching clips from animNames; lower ids go to the base class. On
 * each update, updateState advances track 0 for the exercise states. During the two moonwalk
 * states it instead slides the actor 70 units along X, following the moonwalk track's progress.
 * exerciseSpeed is refreshed in updateState and read by getTrackTimeScale; getMoveSpeed,
 * isTrackable and resolveAnimation change base behaviour for specific animation names.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import debug.DebugFlags
import app.core.SeedProvider
import math.MathUtils
import math.Vector2
import mood.Mood
import util.RandomGenerator
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Workout activity for grandpa. The variant selects the routine:
 * 0 — workouts 1–4 in random order
 * 1 — press, plank, slopes, wheel, sit-up, moonwalk and headstand in random order
 * 2 — the two lotus routines in random order
 *
 * @param controller  Parent activity controller.
 * @param actor       Grandpa actor.
 * @param variant     Selects which routine to queue (0, 1, or 2).
 * @param mood        Determines hat style; see [Mood.hat].
 */
class GrandpaWorkout(
    controller: SceneController,
    actor: Actor,
    private val variant: Int,
    private val mood: Mood,
    startDelay: Int = 0,
) : GrandpaScene(
    id = "grandpa_workout",
    controller = controller,
    actor = actor,
    startDelay = startDelay,
) {

    companion object

    // Spine track of the moonwalk animation, used to drive the slide.
    private lateinit var trackMoonwalk: SpineTrackEntry

    /**
     * Position captured when moonwalk state 2014 starts. Both slide states measure from it, and
     * 2015 reuses it without capturing it again, so 2014 must run before 2015.
     */
    private var slideStart: Vector2 = Vector2()

    /**
     * Time scale that getTrackTimeScale returns for the listed exercise clips; it starts at 1 and
     * is overwritten near the start of every updateState.
     */
    private var exerciseSpeed = 1.0f

    /**
     * Entries are read by index in changeState, getMoveSpeed, isTrackable and state 2024, so
     * insert or reorder only with those indexes updated. Names outside this array, such as
     * "fitness/press_anmation", are not redirected by resolveAnimation.
     */
    private val animNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation",
    )

    /**
     * Variant 0: queues workouts 1–4 in random order, with an occasional sweat
     * animation after the first one, then the breath state.
     */
    private fun queueWorkoutSets() {
        // The shuffle uses Kotlin's default random source, while the 502 arguments and the sweat
        // chance come from getRandomPicker(). index is the position in the shuffled order and idx
        // is the workout chosen, with 0 to 3 mapping to states 2007 to 2010.
        for ((index, idx) in (0..3).shuffled().withIndex()) {
            when (idx) {
                0 -> {
                    // Each set is preceded by command 502 with a random argument of 0 or 1 from
                    // nextInt(2).
                    queueCommand(502, getRandomPicker().nextInt(2))
                    queueCommand(2007, 0)
                }

                1 -> {
                    queueCommand(502, getRandomPicker().nextInt(2))
                    queueCommand(2008, 0)
                }

                2 -> {
                    queueCommand(502, getRandomPicker().nextInt(2))
                    queueCommand(2009, 0)
                }

                3 -> {
                    queueCommand(502, getRandomPicker().nextInt(2))
                    queueCommand(2010, 0)
                }
            }
            // This never fires after the first set. After each later set, a nextFloat above 0.4
            // queues state 2024 with argument 4, which plays animNames[4], the sweat clip. If
            // nextFloat is uniform in [0, 1), that is a 0.6 chance each time, or about 1.8 sweats
            // over the three later sets.
            if (index >= 1 && getRandomPicker().nextFloat() > 0.4f) queueCommand(
                2024,
                4,
            )
        }

        // This uses sendCommand, not queueCommand, and is issued after all sets are queued.
        sendCommand(2003)
    }

    /**
     * Variant 1: queues press, plank, slopes, wheel, sit-up, moonwalk and
     * headstand in random order, with an occasional sweat animation after the
     * first one, then the breath state.
     */
    private fun queuePressRoutine() {
        // A fresh picker seeded from SeedProvider.current() drives rep counts and chances here.
        // The exercise order still comes from shuffled(), which does not use this picker.
        val picker = RandomGenerator.create(SeedProvider.current())

        // value 0 to 6 selects press, plank, slopes, wheel, sit-up, moonwalk or headstand.
        for ((index, value) in (0..6).shuffled().withIndex()) {
            when (value) {
                0 -> {
                    queueCommand(502, picker.nextInt(2))
                    queueCommand(2000, 0)
                    // Press runs as start (2000), then a random number of press loops (2002) with
                    // bounds 3 and 7 as nextIntInRange defines them, then finish (2001).
                    val pressReps = picker.nextIntInRange(3, 7)
                    repeat(pressReps) { queueCommand(2002, 0) }
                    queueCommand(2001, 0)
                }

                1 -> {
                    queueCommand(502, picker.nextInt(2))
                    queueCommand(2004, 0)
                    // Plank has the same start, repeated idle, finish shape, using states 2004,
                    // 2005 and 2006 with bounds 2 and 6.
                    val plankReps = picker.nextIntInRange(2, 6)
                    repeat(plankReps) { queueCommand(2005, 0) }
                    queueCommand(2006, 0)
                }

                2 -> {
                    queueCommand(502, picker.nextInt(2))
                    queueCommand(2011, 0)
                }

                3 -> {
                    // One rep count is drawn and reused, so the wheel runs twice with the same
                    // number of idle loops. The first run follows 502 with argument 1 and the
                    // second follows 502 with argument 0; changeState 2012 turns the count into
                    // that many wheel_idle plays.
                    val wheelReps = picker.nextIntInRange(1, 3)
                    queueCommand(502, 1)
                    queueCommand(2012, wheelReps)
                    queueCommand(502, 0)
                    queueCommand(2012, wheelReps)
                }

                4 -> {
                    queueCommand(502, picker.nextInt(2))
                    queueCommand(2013, 0)
                }

                5 -> {
                    // Moonwalk always uses 502 argument 0 and queues right (2014) before left
                    // (2015). 2015 slides back to the slideStart captured by 2014, so this order
                    // must be kept.
                    queueCommand(502, 0)
                    queueCommand(2014, 0)
                    queueCommand(2015, 0)
                }

                6 -> {
                    queueCommand(502, picker.nextInt(2))
                    queueCommand(2023, 0)
                }
            }

            // Same sweat rule as in queueWorkoutSets, but drawn from the seeded picker.
            if (index >= 1 && picker.nextFloat() > 0.4f) queueCommand(2024, 4)
        }
        sendCommand(2003)
    }

    /**
     * Variant 2: queues the two lotus routines in random order, each with a
     * random number of idle loops.
     */
    private fun queueLotosRoutine() {
        // Unlike the other two routines, nothing is sent at the end, so no breath state 2003
        // follows the lotus poses.
        val picker = RandomGenerator.create(SeedProvider.current())

        // take(2) on a two-element shuffle keeps both poses, so only their order is random.
        val yogaOrder = (0..1).shuffled().take(2)

        for (poseType in yogaOrder) {
            when (poseType) {
                0 -> {
                    queueCommand(2016, 0)
                    val idleRepeats = picker.nextIntInRange(4, 6)
                    repeat(idleRepeats) { queueCommand(2017, 0) }
                    queueCommand(2018, 0)
                }

                1 -> {
                    queueCommand(2019, 0)
                    val lotusIdle = picker.nextIntInRange(4, 6)
                    repeat(lotusIdle) { queueCommand(2020, 0) }
                    // nextInt(10) below 8 gives the levitation state 2021 in 8 of 10 outcomes.
                    // Otherwise one extra 2020 idle is queued in its place, and the finish 2022
                    // follows either way.
                    if (picker.nextInt(10) < 8) queueCommand(2021, 0) else queueCommand(2020, 0)
                    queueCommand(2022, 0)
                }
            }
        }
    }

    /**
     * Ids below 2000 go entirely to the base class. For 2000 and above, the id and value are
     * stored before the when, so 2012 and 2024, which call getStateArg, run after the new value is
     * stored. An id of 2000 or more with no branch, such as 2025, stores the id and value and
     * plays nothing.
     */
    override fun changeState(id: Int, value: Int) {
        // Logging happens before the split at 2000, so every state change is printed when both
        // debug switches are on.
        if (DebugFlags.enabled && isDebugLogging())
            p("===" + actor.getName() + ".setState(" + getStateName(id) + ", " + value + ")")

        if (id < 2000) {
            super.changeState(id, value)
            return
        }

        setStateId(id)
        setStateParam(value)

        when (id) {
            2000 -> {
                // Exercise starts call playAnimation without the fourth argument, while follow-on
                // clips such as finishes and loops pass true.
                playAnimation(0, animNames[15], false)
                // Velocity components 0 and 2 are set from the two components of a zero Vector2,
                // so the exercise starts with zero velocity on those axes. The same two lines
                // recur in the other start states, while follow-up states such as 2001 and 2002
                // leave velocity alone.
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2001 -> {
                playAnimation(0, animNames[10], false, true)
            }

            2002 -> {
                playAnimation(0, "fitness/press_anmation", false, true)
            }

            2003 -> {
                // The breath clip is animNames[17]; like a start state, it also zeroes velocity.
                playAnimation(0, animNames[17], false, true)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2004 -> {
                playAnimation(0, animNames[16], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2005 -> {
                playAnimation(0, "fitness/workout_plank_idle", false, true)
            }

            2006 -> {
                playAnimation(0, animNames[11], false, true)
            }

            2007 -> {
                playAnimation(0, animNames[6], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2008 -> {
                playAnimation(0, animNames[7], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2009 -> {
                playAnimation(0, animNames[8], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2010 -> {
                playAnimation(0, animNames[9], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2011 -> {
                playAnimation(0, animNames[12], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2012 -> {
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]

                // Wheel start, the idle loops and the finish are all issued within this one state
                // change.
                playAnimation(0, animNames[1], false)

                // Wheel idle loops, as many as the state parameter says
                val absRepeats = Math.abs(getStateArg())
                // Example: argument 3 plays wheel_idle three times, and -2 plays it twice because
                // of Math.abs. With 0 it plays none and goes straight from start to finish.
                for (_i in 1..absRepeats) {
                    playAnimation(0, animNames[0], false, true)
                }
                playAnimation(0, animNames[2], false, true)
            }

            2013 -> {
                playAnimation(0, animNames[13], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2014 -> {
                // Start point of the slide
                slideStart = currentPosition()
                // Keeps the moonwalk track entry for the slide in updateState; checkNotNull throws
                // IllegalStateException if playAnimation returns null. trackMoonwalk is lateinit,
                // so reading it in updateState before the first 2014 or 2015 change would throw.
                trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false))

                // onMoonwalkRightComplete is triggered when this follow-up rotation/0 clip
                // completes, not when the moonwalk itself does. If playAnimation returns null
                // here, no callback is registered.
                playAnimation(0, "rotation/0", false, true)
                    ?.runOnComplete { onMoonwalkRightComplete() }

                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2015 -> {
                // The left pass replaces the tracked entry but keeps slideStart and does not touch
                // velocity.
                trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false, true))

                playAnimation(0, "rotation/0", false, true)
                    ?.runOnComplete { onMoonwalkLeftComplete() }
            }

            2016 -> {
                playAnimation(0, animNames[18], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2017 -> {
                playAnimation(0, animNames[19], false, true)
            }

            2018 -> {
                playAnimation(0, animNames[20], false, true)
            }

            2019 -> {
                playAnimation(0, animNames[21], false)
                getVelocity().values()[0] = Vector2(0.0f).toArray()[0]
                getVelocity().values()[2] = Vector2(0.0f).toArray()[1]
            }

            2020 -> {
                playAnimation(0, animNames[22], false, true)
            }

            2021 -> {
                playAnimation(0, animNames[23], false, true)
            }

            2022 -> {
                playAnimation(0, animNames[3], false, true)
            }

            2023 -> {
                // Headstand plays without zeroing velocity, unlike the other start states.
                playAnimation(0, animNames[5], false)
            }

            2024 -> {
                // The argument is an index into animNames, so it must be 0 to 23; a value outside
                // the array throws ArrayIndexOutOfBoundsException. The routines queue 4, the sweat
                // clip.
                playAnimation(0, animNames[getStateArg()], false)
            }
        }
    }

    override fun resolveAnimation(walkAnim: String, flag: Boolean): String? {
        // This is an exact string match against the whole array: every clip listed there resolves
        // to rotation/0, and every other name goes to the base resolution with the same flag.
        if (animNames.contains(walkAnim)) {
            return "rotation/0"
        }
        return super.resolveAnimation(walkAnim, flag)
    }

    override fun getMoveSpeed(): Float {
        // No current entry on track 0, or an entry without an animation name, means no movement
        // (0).
        val entry = getSkeleton().getState().getCurrent(0) ?: return 0.0f
        val animName = entry.getAnimationName() ?: return 0.0f
        // This is the fraction of the clip played. Example: track time 0.3 over duration 1.0 gives
        // 0.3, which is below 0.6, so the wheel finish still moves at twice base speed. A zero
        // duration yields NaN or infinity, and the finish branch then returns 0.
        val animPercent = entry.getTrackTime() / entry.getTrackDuration()
        return when (animName) {
            // Wheel idle moves at twice base speed and wheel start at half; any other name uses
            // the base move speed.
            animNames[0] ->
                getBaseSpeed() * 2.0f

            animNames[1] ->
                getBaseSpeed() * 0.5f

            // The wheel finish only moves during its first 60%
            animNames[2] ->
                if (animPercent < 0.6f) getBaseSpeed() * 2.0f else 0.0f

            else -> super.getMoveSpeed()
        }
    }

    /**
     * Does nothing and skips the base implementation, so no next action is picked here. What
     * happens next comes from the commands queued in onInitialize and the states set by the
     * moonwalk callbacks.
     */
    override fun chooseNextAction() {}

    /** Lotus animations are never tracked. */
    override fun isTrackable(baseAnim: String): Boolean {
        // The list is rebuilt on each call from animNames[3] (lotos_face_finish) and indexes 18 to
        // 23; any other name defers to the base check.
        val excluded = listOf(
            animNames[3],
            animNames[18],
            animNames[19],
            animNames[20],
            animNames[21],
            animNames[22],
            animNames[23],
        )
        if (excluded.contains(baseAnim)) return false
        return super.isTrackable(baseAnim)
    }

    override fun getTrackTimeScale(trackIndex: Int, name: String): Float {

        // Matching is by exact name, so the three wheel clips under fitness/wheel/ do not match
        // the fitness/wheel entry. They, the lotus, sweat and breath clips all get the base scale.
        return when (name) {
            "fitness/moon_walk",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/press_finish",
            "fitness/headstand",
            "fitness/wheel",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_start",
            "fitness/press_anmation",
            "fitness/slopes",
            "fitness/sit_up1" -> exerciseSpeed
            else -> super.getTrackTimeScale(trackIndex, name)
        }
    }


    /**
     * Advances the exercise animations, and during the moonwalk moves [actor]
     * between [position] and 70 units to the right of it as the moonwalk track
     * progresses from 0 to 1.
     */
    override fun updateState(tpf: Long) {
        // The base update runs first, then exerciseSpeed is refreshed before the per-state work
        // below.
        super.updateState(tpf)
        // Recomputed every frame. For example, a clip speed of 2 gives 0.5, so the listed animations
        // play at half speed.
        exerciseSpeed = 1.0f / getAnimationSpeed()
        // tpf is divided by 1000, so 16 becomes 0.016, which is the value advance receives.
        val deltaSec = tpf / 1000f
        when (currentState()) {
            // Every workout state except the two moonwalk ones advances track 0 here. 2014 and
            // 2015 do not call advance; they set the actor's X instead.
            2000,
            2001,
            2002,
            2003,
            2004,
            2005,
            2006,
            2007,
            2008,
            2009,
            2010,
            2011,
            2012,
            2013,
            2016,
            2017,
            2018,
            2019,
            2020,
            2021,
            2022,
            2023,
            2024 ->

                advance(0, deltaSec)
            2014 -> {
                val start = slideStart
                val baseTarget = start.plus(Vector2(70f, 0f))
                // Normalise the track progress into [0, 1]
                val trackTime = trackMoonwalk.getTrackTime()
                // Progress is elapsed time over elapsed plus remaining. Example: 0.5 elapsed and
                // 1.5 remaining give 0.25; with a slideStart X of 100 the target is 170, and X
                // becomes 100 + 70 * 0.25 = 117.5. Only X is written, so Z keeps its value.
                val progress = MathUtils.clamp(
                    trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime),
                    0.0f,
                    1.0f
                )
                // Lerp actor X from the start point to the target
                val startX = start.toArray()[0]
                actor.setWorldX(
                    startX + (baseTarget.toArray()[0] - startX) * progress
                )
            }

            // Reverse lerp: from the target back to the start point
            2015 -> {
                val start = slideStart
                val baseTarget = start.plus(Vector2(70f, 0f))
                // Normalise the track progress into [0, 1]
                val trackTime = trackMoonwalk.getTrackTime()
                val progress = MathUtils.clamp(
                    trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime),
                    0.0f,
                    1.0f
                )

                val targetX = baseTarget.toArray()[0]
                // The same progress is applied from the target back: at 0.25, X is 170 + (100 -
                // 170) * 0.25 = 152.5, and at 1 the actor is back at 100.
                actor.setWorldX(
                    targetX + (start.toArray()[0] - targetX) * progress
                )
            }

            else -> {}
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────────

    private fun onMoonwalkRightComplete() {
        // Runs when the rotation clip after the right pass completes. It sets direction 2, resets
        // the animation and hands setState(3) to post rather than calling it inside the completion
        // callback.
        setDirection(2)
        resetAnimation()
        post { setState(3) }
    }

    private fun onMoonwalkLeftComplete() {
        // Mirror of the right-pass handler, using direction 1.
        setDirection(1)
        resetAnimation()
        post { setState(3) }
    }

    /** Maps integer state IDs to human-readable names for debug logging. */
    override fun getStateName(state: Int): String = when (state) {
        // Names cover 2000 to 2023; 2024 and every id outside that range use the base name.
        2000 -> "START_PRESS"
        2001 -> "STOP_PRESS"
        2002 -> "PRESS"
        2003 -> "BREATH"
        2004 -> "PLANK_START"
        2005 -> "PLANK_IDLE"
        2006 -> "PLANK_STOP"
        2007 -> "WORKOUT1"
        2008 -> "WORKOUT2"
        2009 -> "WORKOUT3"
        2010 -> "WORKOUT4"
        2011 -> "SLOPES"
        2012 -> "WHEEL"
        2013 -> "SIT_UP"
        2014 -> "MOONWALK_R"
        2015 -> "MOONWALK_L"
        2016 -> "LOTOS1_START"
        2017 -> "LOTOS1_IDLE"
        2018 -> "LOTOS1_STOP"
        2019 -> "LOTOS2_START"
        2020 -> "LOTOS2_IDLE"
        2021 -> "LOTOS2_FLY"
        2022 -> "LOTOS2_STOP"
        2023 -> "HEADSTAND"
        else -> super.getStateName(state)
    }


    /**
     * Picks the start point (8, 9, or 0 with a random offset), queues the skin
     * for the mood's hat, places the actor and queues the variant's routine
     * before handing over to the base implementation.
     */
    override fun onInitialize() {
        val startPoint: Int
        var localWallOffset = Vector2(0f)

        // For variant 2, the start is point 8 half the time, otherwise 9 or 0 a quarter each. For
        // other variants, 9 and 0 are half each. Each getRandomPicker().nextInt(2) is a separate
        // draw.
        if (variant == 2 && getRandomPicker().nextInt(2) == 0) {
            startPoint = 8
        } else if (getRandomPicker().nextInt(2) == 0) {
            startPoint = 9
        } else {
            // Only point 0 gets an offset, a fraction of the vector from point 2 to point 0,
            // between 0.2 and 0.5 if nextFloat is in [0, 1). Example: point 0 at (10, 0), point 2
            // at (0, 0) and a factor of 0.3 give (3, 0). The actor then stands at (7, 0), 30% of
            // the way from point 0 toward point 2.
            val wallOffset: Float = getRandomPicker().nextFloat() * 0.3f + 0.2f
            localWallOffset =
                getPoints().pointAt(0).toVector().minus(getPoints().pointAt(2).toVector())
                    .times(wallOffset)
            startPoint = 0
        }
        queueCommand(1001, 0)

        // The hat skin command depends on mood.hat() and is sent, not queued, while command 1001
        // before it is queued.
        when (mood.hat()) {
            Mood.Hat.NAKED -> {
                sendCommand(1003)
            }

            Mood.Hat.HEADBAND -> {
                sendCommand(1004)
            }

            Mood.Hat.WINTER_HAT -> {
                sendCommand(1005)
            }
        }
        // With flag 1 set, the actor is placed at the target at once using the float offset, with
        // X and Z taken from the vector's two components.
        if (isFlagSet(1)) {
            val target = getPoints().pointAt(startPoint)
                .toVector()
                .minus(localWallOffset)
            actor.setWorldX(target.toArray()[0])
            actor.setWorldZ(target.toArray()[1])
        } else {
            sendCommand(18)
            sendCommand(501)
            if ((mood.isHappy()) && !hasHandItems()) {
                sendCommand(1009)
            }

            // Otherwise the negated offset is queued as integers for commands 12 and 13, truncated
            // by toInt. For example, an offset of (3.7, -1.2) queues 12 with -3 and 13 with 1;
            // points 8 and 9 give 0 and 0.
            queueCommand(12, -localWallOffset.toArray()[0].toInt())
            queueCommand(13, -localWallOffset.toArray()[1].toInt())
            queueCommand(15, startPoint)
        }

        // Any variant other than 0, 1 or 2 queues no routine, leaving only the commands around it.
        when (variant) {
            0 -> {
                queueWorkoutSets()
            }

            1 -> {
                queuePressRoutine()
            }

            2 -> {
                queueLotosRoutine()
            }
        }
        // These are issued after the routine's commands, and super.onInitialize() is called last,
        // once everything is queued.
        queueCommand(14, 2)
        sendCommand(18)
        queueCommand(500, 0)
        queueCommand(5, 0)
        super.onInitialize()
    }
}
