/*
 * Runs a dog actor's scripted entrance and its later idle wandering by posting numbered commands
 * and by switching among its own states 2000 to 2004. onInitialize picks an opening sequence from
 * startType. setState prepares each custom state by chaining animation tracks and summing their
 * lengths into runDuration. updateState then moves the display each frame until the track or eased
 * curve ends, and requests state 3. chooseNextAction builds a random walk over five path frames
 * through pickNextStep, and handleFetchEvent reacts to road, music and appear events by clearing
 * and re-queueing commands.
 */
package app.dog

import rs.lib.mp.gl.actor.Actor
import util.WeightedPicker
import events.EventBus
import math.Vector2
import math.Vector3
import app.grandma.GrandmaBench
import app.grandma.GrandmaCoffee
import app.grandma.InteractableScript
import app.grandpa.GrandpaBenchActor
import app.grandpa.GrandpaCoffee
import app.character.getActivity
import app.character.getAudio
import app.character.village
import app.grandpa.SceneController
import rs.core.p
import debug.DebugFlags
import direction.directionSign
import kotlin.random.nextInt
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

class EntranceScript(actor: Actor, private val startType: Int) : DogActor(actor) {
    /**
     * Sum of the durations of every track started through playTrack since the last reset. Divided
     * by the time scale, it gives the seconds used for the velocity in setState and the
     * denominator of progress in updateState.
     */
    private var runDuration = 0f
    /**
     * Seconds added up in states 2001, 2002 and 2004. It is reset to 0 together with runDuration
     * whenever a custom state starts.
     */
    private var elapsedTime = 0f
    /**
     * Set only by start type 4. It switches getStepFrames to the other frame set and changes how
     * chooseNextAction ends its walk.
     */
    private var mirrored = false
    /**
     * Set after a music or appear reaction. chooseNextAction consumes it once to play the
     * follow-up commands, and while it is set those two events are ignored.
     */
    private var eventPending = false
    /**
     * World target that state 2000 heads toward; endPoint plays the same role for state 2003.
     */
    private val startPoint = Vector2(-407.81247f, 410f)
    private val endPoint = Vector2(240.62498f, 410f)

    /**
     * Starts the named animation on track 0 and adds its track duration to runDuration, so
     * successive calls build the total length of a sequence. A null entry adds nothing.
     */
    private fun playTrack(animationName: String) {
        val entry = this.startTrackAnimation(0, animationName, false, true)
        runDuration += entry?.trackDuration ?: 0f
    }

    /**
     * Five path frame indices used as walk waypoints; an index into this array is the position
     * that pickNextStep works with.
     */
    private fun getStepFrames(): Array<Int> {
        return if (mirrored) arrayOf(15, 11, 29, 30, 31) else arrayOf(5, 0, 23, 1, 21)
    }

    /**
     * Picks a new waypoint index and posts the commands to walk there, returning the new index and
     * direction (2 moves toward higher indices, 1 toward lower). It uses rejection sampling: while
     * heading 2 and not at the last index it keeps drawing until the index is higher, and while
     * heading 1 and not at 0 it draws until the index is lower. Otherwise it takes any other
     * index. For example, position 4 with direction 2 falls to the last branch, so a draw of 0 to
     * 3 flips the direction to 1. Each loop ends because a valid index always exists.
     */
    private fun pickNextStep(position: Int, direction: Int, random: Random): Pair<Int, Int> {
        var targetPosition = position
        var newDirection: Int
        if (direction == 2 && position < this.getStepFrames().size - 1) {
            while (targetPosition <= position) {
                targetPosition = random.nextInt(this.getStepFrames().size)
            }
        } else if (direction == 1 && position > 0) {
            while (targetPosition >= position) {
                targetPosition = random.nextInt(this.getStepFrames().size)
            }
        } else {
            while (targetPosition == position) {
                targetPosition = random.nextInt(this.getStepFrames().size)
            }
        }
        // The target never equals the position, so a higher index always means direction 2.
        newDirection = if (targetPosition > position) 2 else 1
        // A change of direction queues 1030 and 1031 and posts 1000 before the move, with an
        // argument derived from directionSign.
        if (newDirection != direction) {
            queueCommand(1030)
            queueCommand(1031)
            postCommand(1000, (directionSign(newDirection) + 1) / 2)
        }
        // Picks one of nine extra actions by weight; weights total 9.75. Action 0 has no case
        // below, so choosing it adds nothing before the move.
        val actions = WeightedPicker(arrayOf(
            Pair(2f, 0),
            Pair(1f, 1),
            Pair(1.5f, 2),
            Pair(0.75f, 3),
            Pair(0.5f, 4),
            Pair(0.5f, 5),
            Pair(1f, 6),
            Pair(1f, 7),
            Pair(1.5f, 8)
        ))
        // Arguments for command 4 are drawn from 10000 to 30000 inclusive. These draws use the
        // default Random, not the random parameter.
        val range = IntRange(10000, 30000)
        when (actions.pick()) {
            1 -> {
                queueCommand(1031)
                postCommand(1009, 0)
                postCommand(4, Random.nextInt(range))
                postCommand(1010, 0)
                postCommand(4, Random.nextInt(range))
            }
            2 -> {
                queueCommand(1031)
                postCommand(1009, 0)
                postCommand(4, Random.nextInt(range))
                postCommand(1018, 0)
                postCommand(4, Random.nextInt(range))
            }
            3 -> {
                queueCommand(1031)
                // nextInt(3) yields 0, 1 or 2, and every value has a case.
                when (random.nextInt(3)) {
                    0 -> postCommand(1015, 0)
                    1 -> postCommand(1016, 0)
                    2 -> {
                        postCommand(1015, 0)
                        postCommand(1016, 0)
                    }
                }
            }
            4 -> {
                queueCommand(1031)
                postCommand(1009, 0)
                postCommand(4, Random.nextInt(range))
                postCommand(1017, 0)
                postCommand(4, Random.nextInt(range))
            }
            5 -> {
                queueCommand(1031)
                postCommand(1022, 0)
            }
            6 -> {
                queueCommand(1031)
                queueCommand(1024)
            }
            7 -> {
                queueCommand(1031)
                postCommand(1023, 0)
            }
            8 -> {
                queueCommand(1031)
                postCommand(1009, 0)
                postCommand(4, Random.nextInt(range))
            }
        }
        // The move to the chosen frame is posted after any extra action, so those actions play
        // before the walk.
        postCommand(1, this.getStepFrames()[targetPosition])
        return Pair(targetPosition, newDirection)
    }

    /**
     * States below 2000 go to the base actor. Custom states are stored first and then set up,
     * because the when reads them back through getState.
     */
    override fun setState(newState: Int, arg: Int) {
        if (this.isLogging && DebugFlags.logStateChanges) {
            p("===${this.display.name}.setState(${this.getStateName(newState)}, $arg)")
        }

        // States below 2000 are handled by the base actor
        if (newState < 2000) {
            super.setState(newState, arg)
            check(abs(this.display.scale - 0.09374999f) < 1.0E-6f)
            return
        }

        this.setStateCode(newState)
        this.setStateArg(arg)

        when (this.getState()) {
            // Places the dog at path point 10 facing direction 2. It chains start_run, four run,
            // end_run, eight walking and turn_walking_start tracks, so runDuration ends up as the
            // length of the whole sequence.
            2000 -> {
                val start = this.path.pointAt(10).clone()
                this.display.worldX = start.components()[0]
                this.display.worldZ = start.components()[1]
                this.setDirection(2)
                this.applyDirection()
                this.startRun()
                this.display.isVisible = true
                this.runDuration = 0f
                this.elapsedTime = 0f
                this.playTrack("entrance_script/start_run")
                for (i2 in 0 until 4) {
                    this.playTrack("entrance_script/run")
                }
                this.playTrack("entrance_script/end_run")
                for (i2 in 0 until 8) {
                    this.playTrack("entrance_script/walking")
                }
                this.playTrack("entrance_script/turn_walking_start")
                this.setStickPosition(this.toLocalSpace(this.path.pointAt(10).clone()))
                val localTarget = this.toLocalSpace(this.startPoint)
                val velocity = this.getVelocity()
                // The stick velocity covers the local distance from path point 10 to startPoint in
                // runDuration / timeScale seconds; for example, 300 units over 6 s gives 50 per
                // second. The vector's second component is written to velocity z.
                val step = localTarget.minus(this.getStickPosition()).div(this.runDuration / this.getTimeScale())
                velocity.components()[0] = step.components()[0]
                velocity.components()[2] = step.components()[1]
            }
            // Plays one passive movement track; updateState leaves this state once elapsedTime
            // times the time scale reaches runDuration.
            2001 -> {
                this.runDuration = 0f
                this.elapsedTime = 0f
                this.playTrack("entrance_script/turn_walking_passive_movement")
            }
            2002 -> {
                this.runDuration = 0f
                this.elapsedTime = 0f
                // The current world position becomes the start of the eased curve run in updateState.
                this.setStickPosition(this.toLocalSpace(Vector2(this.display.worldX, this.display.worldZ)))
                // These two tracks together set how long the eased curve in updateState takes.
                this.playTrack("entrance_script/turn_walking_end")
                this.playTrack("entrance_script/turn_start_run_profile")
            }
            2003 -> {
                // Starts 234.37498 units left of path point 11 facing direction 1. It chains five
                // run tracks instead of four and aims the velocity at endPoint.
                val start = this.path.pointAt(11).clone().minus(Vector2(234.37498f, 0f))
                this.display.worldX = start.components()[0]
                this.display.worldZ = start.components()[1]
                this.setDirection(1)
                this.applyDirection()
                this.startRun()
                this.display.isVisible = true
                this.runDuration = 0f
                this.elapsedTime = 0f
                this.playTrack("entrance_script/start_run")
                for (i2 in 0 until 5) {
                    this.playTrack("entrance_script/run")
                }
                this.playTrack("entrance_script/end_run")
                for (i2 in 0 until 8) {
                    this.playTrack("entrance_script/walking")
                }
                this.playTrack("entrance_script/turn_walking_start")
                this.setStickPosition(this.toLocalSpace(start))
                val localTarget = this.toLocalSpace(this.endPoint)
                val velocity = this.getVelocity()
                val step = localTarget.minus(this.getStickPosition()).div(this.runDuration / this.getTimeScale())
                velocity.components()[0] = step.components()[0]
                velocity.components()[2] = step.components()[1]
            }
            // Same setup as 2002; updateState eases toward path point 23 instead of path point 0.
            2004 -> {
                this.runDuration = 0f
                this.elapsedTime = 0f
                this.setStickPosition(this.toLocalSpace(Vector2(this.display.worldX, this.display.worldZ)))
                this.playTrack("entrance_script/turn_walking_end")
                this.playTrack("entrance_script/turn_start_run_profile")
            }
        }
        check(abs(this.display.scale - 0.09374999f) < 1.0E-6f)
    }

    fun getStartType(): Int {
        return startType
    }

    /**
     * Does nothing while fetching. If an event left eventPending set, it plays that follow-up
     * (1034, then 1035 with 21), clears the flag and returns. Otherwise it walks 5 to 9 random
     * steps from index 1 heading 2, then posts an ending that depends on mirrored and the final
     * direction, and finally posts 5.
     */
    override fun chooseNextAction() {
        if (this.isFetching()) {
            return
        }
        if (this.eventPending) {
            queueCommand(1034)
            this.postCommand(1035, 21)
            this.eventPending = false
            return
        }
        if (this.getCurrentAnimation() == "run") {
            this.postCommand(1005, 0)
        }
        // nextInt(5, 10) excludes 10, so the count is 5 to 9.
        val stepCount = this.getRandom().nextInt(5, 10)
        var position = 1
        var direction = 2
        for (i2 in 0 until stepCount) {
            val next = this.pickNextStep(position, direction, this.getRandom())
            position = next.first
            direction = next.second
        }
        // The mirrored ending turns with 1000 only when the walk ended heading 1, then goes to
        // frame 32.
        if (this.mirrored) {
            if (direction == 1) {
                this.postCommand(1000, 1)
            }
            this.postCommand(1006, 0)
            this.postCommand(1, 32)
        } else {
            this.postCommand(1006, 0)
            // Without mirroring, it first walks to the end waypoint in the current direction
            // unless already there, then to frame 22 or 24. For example, ending at index 4 heading
            // 2 skips straight to 22.
            if (direction == 2) {
                if (position < 4) {
                    this.postCommand(1, this.getStepFrames()[4])
                }
                this.postCommand(1, 22)
            } else {
                if (position > 0) {
                    this.postCommand(1, this.getStepFrames()[0])
                }
                this.postCommand(1, 24)
            }
        }
        this.postCommand(5, 0)
    }

    /**
     * Posts the opening sequence for startType before the base initialization runs. Types 0 and 1
     * use the scripted states. Types 2 to 4 place the dog just past a screen edge and start a run.
     */
    override fun onInitialize() {
        check(abs(this.display.scale - 0.09374999f) < 1.0E-6f)
        when (startType) {
            // The three states run in this order: run to startPoint, passive movement, then the
            // eased curve to path point 0.
            0 -> {
                this.postCommand(2000, 0)
                this.postCommand(2001, 0)
                this.postCommand(2002, 0)
            }
            1 -> {
                this.postCommand(2003, 0)
                this.postCommand(2001, 0)
                this.postCommand(2004, 0)
                this.postCommand(1, 5)
                this.postCommand(1000, 1)
            }
            2 -> {
                // Sets screenX to the right screen edge converted to layer space, then reads
                // worldX back, moves it 100 further and raises it to at least the x of path point
                // 0.
                val globalTargetPoint = Vector2(this.getActivity().getStage().screen.getWidth(), 0f)
                val targetPoint = this.path.pointAt(0).clone()
                this.display.worldZ = this.path.pointAt(24).clone().components()[1]
                this.display.screenX = this.getLayer().globalToLocal(globalTargetPoint, globalTargetPoint).components()[0]
                this.display.worldX = this.display.worldX + 100f
                this.display.worldX = max(this.display.worldX, targetPoint.components()[0])
                this.setDirection(1)
                this.applyDirection()
                this.startRun()
                this.postCommand(1, 5)
                this.postCommand(1000, 1)
            }
            3 -> {
                // Mirror of type 2 for the left edge: worldX moves 100 lower and is capped at the
                // x of path point 1. The dog then walks to the last frame and back to the first.
                val globalTargetPoint = Vector2(0f, 0f)
                val targetPoint = this.path.pointAt(1).clone()
                this.display.worldZ = this.path.pointAt(24).clone().components()[1]
                this.display.screenX = this.getLayer().globalToLocal(globalTargetPoint, globalTargetPoint).components()[0]
                this.display.worldX = this.display.worldX - 100f
                this.display.worldX = min(this.display.worldX, targetPoint.components()[0])
                this.setDirection(2)
                this.applyDirection()
                this.startRun()
                this.postCommand(1, this.getStepFrames().last())
                this.postCommand(1000, 0)
                this.postCommand(1, this.getStepFrames().first())
                this.postCommand(1000, 1)
            }
            4 -> {
                // mirrored must be set before the getStepFrames calls below, so they index the
                // mirrored frame set.
                this.mirrored = true
                val globalTargetPoint = Vector2(this.getActivity().getStage().screen.getWidth(), 0f)
                val targetPoint = this.path.pointAt(this.getStepFrames()[1]).clone()
                this.display.worldZ = this.path.pointAt(this.getStepFrames()[4]).clone().components()[1]
                this.display.screenX = this.getLayer().globalToLocal(globalTargetPoint, globalTargetPoint).components()[0]
                this.display.worldX = this.display.worldX + 100f
                this.display.worldX = max(this.display.worldX, targetPoint.components()[0])
                this.setDirection(1)
                this.applyDirection()
                this.startRun()
                this.postCommand(1, this.getStepFrames()[0])
                this.postCommand(1000, 1)
            }
            else -> {
                // An unknown type throws before super.onInitialize and before any event subscription.
                throw IllegalArgumentException("Unknown start type $startType")
            }
        }
        // Subscriptions follow the base initialization, so events only arrive after the opening
        // commands are posted.
        super.onInitialize()
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("music_play", this)
        eventBus.subscribe("appear", this)
    }

    /**
     * Moves the display for the active custom state using frame time in seconds; for example, dt
     * 16 gives 0.016 and dt 250 is capped to 0.1. Each scripted state ends by requesting state 3.
     */
    override fun updateState(dt: Long) {
        super.updateState(dt)
        // Frame time in seconds, capped at 0.1
        val deltaSeconds = min(0.001f * dt.toFloat(), 0.1f)
        when (this.getState()) {
            // Moves runSpeed units per second along the unit heading to startPoint, and ends when
            // track 0 is empty or complete.
            2000 -> {
                val heading = this.startPoint.minus(position)
                heading.setLength(1.0f)
                val step = heading.times(deltaSeconds * this.runSpeed)
                this.display.worldX = this.display.worldX + step.components()[0]
                this.display.worldZ = this.display.worldZ + step.components()[1]
                val entry = this.trackEntries[0]
                if (entry == null || entry.isComplete) {
                    requestState(3)
                }
            }
            2001 -> {
                this.elapsedTime += deltaSeconds
                // Clamped progress of the passive track; reaching 1 ends the state.
                if (min(max(this.elapsedTime * this.getTimeScale() / this.runDuration, 0.0f), 1.0f) >= 1.0f) {
                    requestState(3)
                }
            }
            2002 -> {
                this.elapsedTime += deltaSeconds
                // Progress is scaled time over runDuration, clamped to 0 to 1. With runDuration 2,
                // time scale 1 and elapsedTime 1 it is 0.5, so x moves by 0.5^1.9 ≈ 0.268 of the
                // way and z by 0.25. Both reach the target at 1.
                val progress = min(max(this.elapsedTime * this.getTimeScale() / this.runDuration, 0.0f), 1.0f)
                val localTarget = this.toLocalSpace(this.path.pointAt(0).clone())
                val startX = this.getStickPosition().components()[0]
                val startZ = this.getStickPosition().components()[1]
                // Interpolation runs in local space from the stored stick position. toPosition
                // returns a three-component vector whose index 2 is z.
                val worldPosition = this.toPosition(Vector2(
                    startX + (localTarget.components()[0] - startX) * progress.pow(1.9f),
                    startZ + (localTarget.components()[1] - startZ) * (progress * progress)
                ))
                this.display.worldX = worldPosition.components()[0]
                this.display.worldZ = worldPosition.components()[2]
                // At completion the dog faces direction 2 and is offset 140 along x. The 2004
                // branch does the mirror image with direction 1 and -140.
                if (progress >= 1.0f) {
                    requestState(3)
                    this.setDirection(2)
                    this.applyOffset(Vector3(140.0f, 0.0f, 0.0f))
                }
            }
            2003 -> {
                // Same as 2000, heading to endPoint.
                val heading = this.endPoint.minus(position)
                heading.setLength(1.0f)
                val step = heading.times(deltaSeconds * this.runSpeed)
                this.display.worldX = this.display.worldX + step.components()[0]
                this.display.worldZ = this.display.worldZ + step.components()[1]
                val entry = this.trackEntries[0]
                if (entry == null || entry.isComplete) {
                    requestState(3)
                }
            }
            2004 -> {
                this.elapsedTime += deltaSeconds
                val progress = min(max(this.elapsedTime * this.getTimeScale() / this.runDuration, 0.0f), 1.0f)
                // Same ease as 2002, toward path point 23.
                val localTarget = this.toLocalSpace(this.path.pointAt(23).clone())
                val startX = this.getStickPosition().components()[0]
                val startZ = this.getStickPosition().components()[1]
                val worldPosition = this.toPosition(Vector2(
                    startX + (localTarget.components()[0] - startX) * progress.pow(1.9f),
                    startZ + (localTarget.components()[1] - startZ) * (progress * progress)
                ))
                this.display.worldX = worldPosition.components()[0]
                this.display.worldZ = worldPosition.components()[2]
                if (progress >= 1.0f) {
                    requestState(3)
                    this.setDirection(1)
                    this.applyOffset(Vector3(-140.0f, 0.0f, 0.0f))
                }
            }
        }
        check(abs(this.display.scale - 0.09374999f) < 1.0E-6f)
    }

    /**
     * A null or non-Event argument throws from the cast.
     */
    override fun onEvent(event: Any?) {
        handleFetchEvent(event as EventBus.Event)
    }

    /**
     * Starts the music on every event before the base handler runs, then handles the three
     * subscribed names.
     */
    override fun handleFetchEvent(event: EventBus.Event) {
        if (this.isLogging) {
            p("===${this.display.name}.onEvent(${event.name})")
        }
        this.getActivity().getAudio().getMusic().start()
        super.handleFetchEvent(event)

        when (event.name) {
            "beware_road" -> {
                if (isFetching()) {
                    return
                }

                // Nearest point on the road graph built from the village position ids.
                val nearest = path.graphFor(village.positionIdsList).nearestPoint(this.position)
                // offsetZ is the z offset from the nearest road point, and targetOffset is ±20 on
                // the same side. Only a dog within 20 of the road reacts.
                val offsetZ = this.position.components()[1] - nearest.components()[1]
                val targetOffset = if (offsetZ < 0.0f) -20 else 20
                if (abs(offsetZ) > abs(targetOffset.toFloat())) {
                    return
                }

                // Eases z to exactly 20 from the road on its own side. For example, offsetZ = -5
                // moves z by -15.
                this.setZLerpTarget(this.display.worldZ + (targetOffset.toFloat() - offsetZ))
                this.setZLerpTime(2.0f)

                // Looks for a crossing position within 250 in the facing direction. With none
                // found, the z easing stays set but no commands are queued.
                val crossingId = village.findPositionIdNear(this.position, this.getDirection(), 250f)
                if (crossingId < 0) {
                    return
                }

                // Replaces the queue: 1006, then 12, 13 with the side offset and 11 with the
                // crossing id, then 1005.
                clearCommands()
                queueCommand(1006)
                postCommand(12, 0)
                postCommand(13, targetOffset)
                postCommand(11, crossingId)
                queueCommand(1005)
                requestState(3)
            }
            "music_play" -> {
                if (this.isFetching() || this.eventPending) {
                    return
                }

                clearCommands()
                // Outside the scripted states, 1030, 1031 and 1034 are queued first; inside them
                // the reaction starts directly.
                if (!this.isInStates(listOf(2000, 2001, 2002, 2003, 2001, 2004))) {
                    queueCommand(1030)
                    queueCommand(1031)
                    queueCommand(1034)
                }

                // The reaction posts 1037 on, 1035 with 9, 1037 off and 1009, then three rounds of
                // 1017, each followed by a pause of 2000 to 5000.
                postCommand(1037, 1)
                postCommand(1035, 9)
                postCommand(1037, 0)
                postCommand(1009, 1)
                for (i2 in 0 until 3) {
                    queueCommand(1017)
                    this.postCommand(4, this.getRandom().nextInt(IntRange(2000, 5000)))
                }
                requestState(3)
                // Setting this after the queue makes chooseNextAction play the follow-up. Further music and
                // appear events are ignored until then.
                this.eventPending = true
            }
            "appear" -> {
                if (this.isFetching() || this.eventPending) return

                // Throws if the event has no target. The script casts below throw if the script is
                // of another type.
                val target = checkNotNull(event.target)
                val appeared = target.display

                // Only grandma with a bench or coffee controller, or grandpa with coffee or a
                // bench variant 0 or 3, trigger the reaction.
                if (appeared == village.getGrandma()) {
                    val controller = (target.display.script as InteractableScript).controller
                    if (controller !is GrandmaBench && controller !is GrandmaCoffee) {
                        return
                    }
                } else {
                    if (appeared != village.getGrandpa()) {
                        return
                    }
                    val controller = (target.display.script as SceneController).controller
                    if (controller is GrandpaBenchActor) {
                        if (controller.variant != 0 && controller.variant != 3) {
                            return
                        }
                    } else if (controller !is GrandpaCoffee) {
                        return
                    }
                }

                // Same lead-in as music_play, followed by 1018 and a single pause of 10000 to
                // 30000.
                clearCommands()
                if (!this.isInStates(listOf(2000, 2001, 2002, 2003, 2001, 2004))) {
                    queueCommand(1030)
                    queueCommand(1031)
                    queueCommand(1034)
                }

                this.postCommand(1037, 1)
                this.postCommand(1035, 9)
                this.postCommand(1037, 0)
                this.postCommand(1018, 1)
                this.postCommand(4, Random.nextInt(IntRange(10000, 30000)))
                requestState(3)
                this.eventPending = true
            }
        }
    }

    companion object
}
