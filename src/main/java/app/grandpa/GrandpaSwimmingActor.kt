/*
 * Runs a swimming outing for the grandpa character, or a duck version of it when isDuck is set, as
 * a queue of numbered states. onInitialize and chooseNextAction fill the queue with queueState.
 * changeState starts each state from 2000 up and hands lower numbers to the base class.
 * updateState then moves the state along each tick until its own end test calls changeState(3).
 * Two helper spine actors, a splash circle and a splash trail, are placed and animated next to the
 * swimmer and disposed in onRemove. A "rain" event rebuilds the queue so the swimmer leaves the
 * water early.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.getLandscape
import events.EventBus
import math.Vector2
import mood.Mood
import rs.core.log
import rs.lib.mp.spine.SpineObject
import debug.DebugFlags
import rs.core.thread.Threads
import sound.SoundChannel
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * isDuck picks the animation set and the state sequence. mood sets the start-up branch in
 * onInitialize and the lap and rest counts in chooseNextAction. duration is passed through to
 * GrandpaScene.
 */
class GrandpaSwimmingActor(controller: SceneController, actor: Actor, private val isDuck: Boolean, private val mood: Mood, duration: Int = 0) : GrandpaScene("grandpa_swimming", controller, actor, duration), EventBus.EventListener {
    /**
     * Set by SWIM, DUCK_SWIM, DUCK_SLIDE and DUCK_SIT_BACK from route point 18 plus an offset.
     * updateState compares the actor's X against it to end those states.
     */
    private var myTargetWorldX = 0f
    /**
     * The signed distance from the start to the target. Its sign gives the direction of travel and
     * decides which side of the target the end tests check.
     */
    private var targetDistance = 0f
    /**
     * Set only by the DUCK_SET_MODE_* states. Once it is non-null it overrides getAnimationName,
     * and getMoveSpeed matches the current track name against it.
     */
    private var runAnimation: String? = null
    /**
     * The lateinit actors are created in loadResources, which must run before any state, onRemove
     * or playSplashSound touches them.
     */
    private lateinit var splashActor: Actor
    private lateinit var splashLoopActor: Actor
    private lateinit var splashSound: SoundChannel
    /**
     * Computed once at construction, so getScale() must already hold its final value then. For
     * example, scale 0.5 gives the swim loops in getTrackTimeScale a time scale of 2.
     */
    private var myRunSpeedScale = 1f / getScale()

    /**
     * Restarts duck/rotation on a cleared track with a mix of 0, so it cuts in without blending.
     * Its completion leads back to state 3 through onDuckRotationComplete.
     */
    private fun playDuckRotation() {
        clearTracks()
        val trackEntry = playAnimation(0, "duck/rotation", false, false, true)
        trackEntry?.mixDuration = 0f
        trackEntry?.runOnComplete {
            onDuckRotationComplete()
        }
    }

    private fun onDuckRotationComplete() {
        // Defers the state change with post instead of switching state inside the spine completion
        // callback.
        post {
            returnToIdleState()
        }

    }

    private fun returnToIdleState() {
        changeState(3, 0)
    }


    private fun getCircleSpine(): SpineObject {
        return splashActor.getSpineObject()
    }


    private fun getSplashLoopSpine(): SpineObject {
        return splashLoopActor.getSpineObject()
    }

    /**
     * Plays the delayed splash of the duck jump. It clears track 0 first so the circle's animation
     * restarts from its start each time.
     */
    private fun playSplashSound() {
        playSound(splashSound)
        splashActor.setVisible(true)
        getCircleSpine().state.clearTrack(0)
        getCircleSpine().state.setAnimation(0, "animation", false )
    }

    /**
     * The parameter dir means something different in each state: a facing flag, a time in ms or a
     * distance beyond route point 18. State and parameter are recorded before the state's
     * animations start.
     */
    override fun changeState(newState: Int, dir: Int) {
        // Logs only when the global debug flag and this scene's tracing are both on.
        if (DebugFlags.enabled && isTraceEnabled()) log("===" + this.actor.name + ".setState(" + getStateName(newState) + ", " + dir + ")")
        if (newState < 2000) {
            super.changeState(newState, dir)
            return
        }
        setCurrentState(newState)
        setStateParam(dir)
        when (newState) {
            JUMP -> {
                val jumpDir = if (isDuck) "duck" else "swimming"
                val jumpToX: Float
                val splashFrame: Int
                val splashDelay: Long
                // A running start uses jump_after_run, lands 250 units ahead and splashes at frame
                // 35, about 1166 ms, for the duck, or after 850 ms otherwise. A standing jump uses
                // jump_water, 280 units, frame 60 (2000 ms) or 1800 ms.
                if (getAnimationNames()[0].contains("run")) {
                    playAnimation(0, "$jumpDir/jump_after_run", false)
                    jumpToX = 250f
                    splashFrame = 35
                    splashDelay = 850L
                } else {
                    playAnimation(0, "$jumpDir/jump_water", false)
                    jumpToX = 280f
                    splashFrame = 60
                    splashDelay = 1800L
                }
                // Only the duck places the splash circle at its landing spot here. The human's
                // circle is placed in updateState once the jump animation ends.
                if (isDuck) {
                    splashActor.setWorldX(actor.getWorldX() + jumpToX)
                    splashActor.setWorldY(10f)
                    splashActor.setWorldZ(actor.getWorldZ() - 1f)
                    // the splash frame of the jump animation, played at 30 fps
                    val splashTime = splashFrame / 30f
                    // checkNotNull throws at once if Threads.current() returns null.
                    checkNotNull(Threads.current()).postDelayed({ playSplashSound() }, (splashTime * 1000L).toLong())
                } else {
                    playSoundLater(splashDelay, splashSound)
                }
            }

            SWIM -> {
                // The offset is scaled by the same factor as the swim speed. SWIM 550 aims about
                // 859 units past point 18 on X, and SWIM 120 about 187.5 units past it.
                myTargetWorldX = getRoute().getPoint(18).getPosition().getData()[0] + dir * 1.5624999f
                targetDistance = myTargetWorldX - actor.getWorldX()
                // getMixDuration gives 0.2 s into swim_start and 0 s into the swim loop.
                playAnimation(0, "swimming/swim_start", true)
                playAnimation(0, "swimming/swim", true, true)
                // The trail loops at half opacity. updateState keeps it behind the swimmer and
                // sets it to 0 alpha when other states start.
                getSplashLoopSpine().setAnimation(0, "animation", true, false)
                getSplashLoopSpine().setAlpha(0.5f)
                splashLoopActor.setVisible(true)
            }

            IDLE -> {
                // Here the parameter is an idle time in ms, which updateState counts down.
                setStateTimeLeft(dir.toLong())
                playAnimation(0, "swimming/idle", true)
            }

            DIVE -> {
                playAnimation(0, "swimming/dive", false)
                splashActor.setWorldX(actor.getWorldX())
                splashActor.setWorldY(10f)
                splashActor.setWorldZ(actor.getWorldZ() - 1.0f)
                getCircleSpine().state.clearTrack(0)
                // On the cleared track the ripple is added with a 0.6 s delay, so it appears
                // partway into the dive.
                getCircleSpine().state.addAnimation(0, "animation2", false, 0.6f)
            }

            SURFACE -> {
                // Parameter 1 faces direction 2 and any other value faces 1. The alternating
                // SURFACE 1 and SURFACE 0 in chooseNextAction turn the swimmer each way.
                setDirection(if (dir == 1) 2 else 1)
                clearTracks()
                playAnimation(0, "swimming/float", false)
                splashActor.setWorldX(actor.getWorldX())
                splashActor.setWorldY(10f)
                splashActor.setWorldZ(actor.getWorldZ() - 1.0f)
                getCircleSpine().state.setAnimation(0, "animation2", false)
            }

            COME_ASHORE -> {
                // Velocity components 0 and 2 are copied from a fresh zero vector so no drift
                // remains. The exit animation's movement is applied by hand in updateState.
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getData()[0]
                velocity.getData()[2] = zero.getData()[1]
                playAnimation(0, "swimming/get_out_of_water", false)
                // The shake follows the climb-out because of the extra true argument. updateState
                // moves the actor only while get_out_of_water is the current entry.
                playAnimation(0, "swimming/shake_after_water", false, true)
            }

            TRY_WATER -> {
                // Picks one of the two testing animations with even odds.
                if (getRandom().nextBoolean())
                playAnimation(0, "swimming/testing_water", false)
                else playAnimation(0, "swimming/testing_water2", false)
            }

            // Places the hidden actor at route point 2's X, at Y 0 and Z 457, and shows it. The
            // door plays its run-out opening and then idle at the scene's scale. updateState sets
            // Z to 455 after 1 s.
            HOME_RUN_OUT -> {
                setDirection(2)
                clearTracks()
                val doorPos: Vector2 = getRoute().getPoint(2).getPosition()
                actor.setWorldX(doorPos.getData()[0])
                actor.setWorldY(0f)
                actor.setWorldZ(457f)
                actor.setVisible(true)
                playAnimation(0, "home_out/home_out_run", false)
                this.getLandscape().getDoor().playAnimation("open_home_out_run", getScale())
                this.getLandscape().getDoor().playAnimation("idle", getScale(), true)
            }

            // Both mode states set the move mode and fix runAnimation for the rest of the scene.
            // They then go straight to state 3 in the same call.
            DUCK_SET_MODE_RUN -> {
                actor.setVisible(true)
                setRunMode()
                runAnimation = "duck/run"
                changeState(3)
            }

            DUCK_SET_MODE_WALK -> {
                actor.setVisible(true)
                setWalkMode()
                runAnimation = "duck/walk"
                changeState(3)
            }

            DUCK_SWIM -> {
                // Unlike SWIM, dir is added unscaled, so DUCK_SWIM 350 aims 350 units past point
                // 18 and 90 only 90.
                myTargetWorldX =  getRoute().getPoint(18).getPosition().getData()[0] + dir
                targetDistance = myTargetWorldX - actor.getWorldX()
                playAnimation(0, "duck/swimming", true)
            }

            DUCK_SLIDE -> {
                myTargetWorldX =  getRoute().getPoint(18).getPosition().getData()[0] + dir
                targetDistance = myTargetWorldX - actor.getWorldX()
                playAnimation(0, "duck/swimming_idle", true)
            }

            DUCK_FLIP -> {
                // Uses the same parameter mapping as SURFACE. If the duck already faces that way,
                // no turn plays and the state ends at once.
                val flipDirection = if (dir == 1) 2 else 1
                if( getDirection() != flipDirection ) {
                    setDirection(flipDirection)
                    // When this rotation completes, playDuckRotation plays it again on cleared
                    // tracks with no mix. Only that second completion returns to state 3.
                    playAnimation(0, "duck/rotation", false)?.runOnComplete {
                        playDuckRotation()
                    }
                } else {
                    super.changeState(3, 0)
                }
            }

            DUCK_COME_ASHORE -> {
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.getData()[0] = zero.getData()[0]
                velocity.getData()[2] = zero.getData()[1]
                playAnimation(0, "duck/get_out_of_water", false)
            }

            DUCK_SIT_BACK -> {
                myTargetWorldX =  getRoute().getPoint(18).getPosition().getData()[0] + dir
                targetDistance = myTargetWorldX - actor.getWorldX()
                playAnimation(0, "duck/swimming_idle2", true)
            }

            DUCK_KRYA_KRYA -> {
                 // Plays once, and updateState adds a slowed extra advance each tick.
                 playAnimation(0, "duck/krya_krya", false)
            }
        }
    }



    /**
     * Reads the animation on track 0: krya_krya gives 0.1, the chosen runAnimation gives run speed
     * if its name contains "run", otherwise base speed times speed scale. For example, "duck/walk"
     * gets super speed times scale. Other names get base speed, and no current entry gives 0.
     */
    override fun getMoveSpeed(): Float {
        val entry = getSpineObject().state.getCurrent(0)
        val animationName = entry?.animationName
        if (animationName != null) {
            when (animationName) {
                "duck/krya_krya" -> return 0.1f
                runAnimation -> return if (animationName.contains("run")) getRunSpeed() else super.getMoveSpeed() * getSpeedScale()
                else -> return super.getMoveSpeed()
            }
        }
        return 0f
    }

    /**
     * The first matching rule wins. A 0.5 s blend into swimming/idle applies only when coming from
     * swimming/swim, and every other pair falls through to the base class.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next == "duck/swimming_idle2")return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getMixDuration(cur, next)
    }

    /**
     * Queues the whole outing in one call: a jump, repeatsCount laps, the way out of the water and
     * the closing states. Energy 0.5 gives round(2.5) = 3 laps, and energy 0 still gives 1.
     * Laziness 0.5 makes restCount 10500, so duck rests fall between 4000 and 10499 ms. With
     * laziness at 0 or above, restCount stays at 6000 or more, above the 4000 floor nextInt needs.
     */
    override fun chooseNextAction() {
        queueState(JUMP, 0)
        val repeatsCount = (mood.getEnergy() * 5f).roundToInt().coerceAtLeast(1)
        val restCount =  (mood.getLaziness() * 9000).toInt() + 6000
        for (i in 0 until repeatsCount) {
            if (isDuck) {
                // Each duck half-lap swims out, then either slides, or sits back and rests in
                // state 4, with even odds.
                queueState(DUCK_SWIM, 350)
                if (getRandom().nextBoolean()) queueState(DUCK_SLIDE, 750) else {
                    queueState(DUCK_SIT_BACK, 750)
                    queueState(4, getRandom().nextInt(4000, restCount))
                }
                if (getRandom().nextBoolean()) queueState(DUCK_KRYA_KRYA, 0)
                queueState(DUCK_FLIP, 0)
                // Every lap but the last swims back and turns with DUCK_FLIP 1. The last lap ends
                // with a short swim and slide near the point, and the duck then comes ashore.
                if (i < repeatsCount - 1) {
                    queueState(DUCK_SWIM, 450)
                    if (getRandom().nextBoolean()) queueState(DUCK_SLIDE, 200) else {
                        queueState(DUCK_SIT_BACK, 200)
                        queueState(4, getRandom().nextInt(4000, restCount))
                    }
                    queueState(DUCK_FLIP, 1)
                } else {
                    queueState(DUCK_SWIM, 350)
                    queueState(DUCK_SLIDE, 90)
                }
            } else {
                // Each human lap is two half-laps, to 550 and then 120 past point 18, and each
                // ends in a dive followed by a 3 to 5 s wait in state 4.
                queueState(4, getRandom().nextInt(3000, 5000))
                queueState(SURFACE, 1)
                queueState(IDLE, getRandom().nextInt(1000, 5000))
                queueState(SWIM, 550)
                queueState(DIVE, 0)
                queueState(4, getRandom().nextInt(3000, 5000))
                queueState(SURFACE, 0)
                queueState(IDLE, getRandom().nextInt(1000, 5000))
                queueState(SWIM, 120)
                queueState(DIVE, 0)
            }
        }

        if (isDuck) {
            queueState(DUCK_COME_ASHORE, 0)
        } else {
            // The human surfaces once more after a 500 ms wait before climbing out, and the duck
            // comes ashore directly.
            queueState(4, 500)
            queueState(SURFACE, 0)
            queueState(COME_ASHORE, 0)
        }
        // The same four closing states end onRainEvent's queue.
        queueState(1, 2)
        queueState(18)
        queueState(500, 0)
        queueState(5, 0)
    }

    /**
     * Supplies the names changeState prints in its debug log. Other numbers go to the base class.
     */
    override fun getStateName(i: Int): String {
        return when (i) {
            JUMP -> "JUMP"
            SURFACE -> "SURFACE"
            IDLE -> "IDLE"
            SWIM -> "SWIM"
            DIVE -> "DIVE"
            COME_ASHORE -> "COME_ASHORE"
            TRY_WATER -> "TRY_WATER"
            HOME_RUN_OUT -> "HOME_RUN_OUT"
            DUCK_SET_MODE_RUN -> "DUCK_SET_MODE_RUN"
            DUCK_SET_MODE_WALK -> "DUCK_SET_MODE_WALK"
            DUCK_SWIM -> "DUCK_SWIM"
            DUCK_SLIDE -> "DUCK_SLIDE"
            DUCK_FLIP -> "DUCK_FLIP"
            DUCK_COME_ASHORE -> "DUCK_COME_ASHORE"
            DUCK_SIT_BACK -> "DUCK_SIT_BACK"
            else -> super.getStateName(i)
        }
    }

    /**
     * Undoes what onInitialize and loadResources set up: the rain listener and both helper actors.
     */
    override fun onRemove() {
        super.onRemove()
        getEventBus().removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    /**
     * The actor starts hidden at route point 2, with Z two units past the point's second
     * coordinate. If flag 1 is set, it instead starts at point 18, 40 units further on, facing 2,
     * and each mood branch then skips its approach states. super.onInitialize runs only after the
     * queue is filled, and the rain listener is added last.
     */
    override fun onInitialize() {
        val doorPos = getRoute().getPoint(2).getPosition()
        actor.setWorldX(doorPos.getData()[0])
        actor.setWorldZ(doorPos.getData()[1] + 2.0f)
        actor.setVisible(false)
        // The splash sound is created here and used by JUMP for both the duck and the human.
        splashSound = SoundChannel("village/village_splash.ogg")
        queueState(1001, 0)
        queueState(1003, 0)
        if (hasFlag(1)) {
            val exitPos = getRoute().getPoint(18).getPosition()
            actor.setWorldX(exitPos.getData()[0])
            actor.setWorldZ(exitPos.getData()[1] + 40)
            setDirection(2)
        }
        if (mood.isHappy()) {
            if (isDuck) {
                if (!hasFlag(1)) {
                    queueState(18)
                    queueState(501)
                    queueState(DUCK_SET_MODE_RUN, 0)
                    queueState(13, 40)
                    queueState(11, 18)
                }
                queueState(DUCK_SET_MODE_WALK, 0)
            } else {
                if (!hasFlag(1)) {
                    queueState(18)
                    queueState(HOME_RUN_OUT, 0)
                    queueState(9, 0)
                    queueState(13, 40)
                    queueState(11, 18)
                }
                queueState(8, 0)
            }
        } else if (isDuck) {
            if (!hasFlag(1)) {
                queueState(18)
                queueState(501)
                queueState(DUCK_SET_MODE_WALK, 0)
                queueState(13, 40)
                queueState(11, 18)
            }
            queueState(DUCK_SET_MODE_WALK, 0)
        } else {
            if (!hasFlag(1)) {
                queueState(18)
                queueState(501)
                // The extra state 1009 is queued only for a curious mood while the scene is not
                // busy.
                if (mood.isCurious() && !isBusy()) queueState(1009, 0)
                queueState(8, 0)
                queueState(12, 50)
                queueState(13, 40)
                queueState(11, 18)
            }
            queueState(TRY_WATER, 0)
        }

        super.onInitialize()
        getEventBus().addListener("rain", this)
    }

    /**
     * dt arrives in ms, and dts is the same span in seconds for the speed and acceleration calls.
     */
    override fun updateState(dt: Long) {
        super.updateState(dt)
        val dts = dt * 0.001f
        when (getCurrentState()) {
            JUMP -> {
                if (isDuck) {
                    // While jumping, the duck keeps forward speed at base speed times speed scale,
                    // and the human eases to a stop.
                    accelerateTo(Vector2(getBaseSpeed() * getSpeedScale(), 0f), 2.0f, dts)
                } else {
                    accelerateTo(Vector2(0f), 2.0f, dts)
                }
                val jumpEntry = getTrackEntries()[0]
                // A missing or completed track 0 entry ends the jump.
                if (jumpEntry == null || jumpEntry.isComplete) {
                    if (!isDuck) {
                        // The human's forward travel is applied as one 164.06248-unit step when
                        // the jump ends, and the splash circle is placed and played at the new
                        // spot.
                        actor.setWorldX(actor.getWorldX() + 164.06248f)
                        splashActor.setWorldX(actor.getWorldX())
                        splashActor.setWorldY(10f)
                        splashActor.setWorldZ(actor.getWorldZ())
                        splashActor.setVisible(true)
                        getCircleSpine().setAnimation(0, "animation", false, false)
                    }
                    changeState(3)
                }
            }

            SURFACE, DIVE, TRY_WATER -> {
                // Sets the trail to 0 alpha while surfacing, diving or testing, and ends the state
                // when its one-shot animation completes.
                getSplashLoopSpine().setAlpha(0f)
                val trackEntry = getTrackEntries()[0]
                if (trackEntry == null || trackEntry.isComplete) changeState(3)
            }

            IDLE -> {
                // Counts down by at most 50 ms per tick, so a 200 ms frame still removes only 50
                // ms.
                this.setStateTimeLeft(getStateTimeLeft() - min(50L, dt))
                if (getStateTimeLeft() <= 0L) changeState(3)
            }

            SWIM -> {
                // Moves 50 × 1.5624999, about 78 units per second times speed scale, toward the
                // target. The trail sits about 54.7 units behind.
                actor.setWorldX(actor.getWorldX() + targetDistance.sign * dts * 50f * 1.5624999f * getSpeedScale())
                splashLoopActor.setWorldX(actor.getWorldX() - targetDistance.sign * 35f * 1.5624999f)
                splashLoopActor.setWorldZ(actor.getWorldZ())
                if (targetDistance > 0 && actor.getWorldX() >= myTargetWorldX) {
                    changeState(3)
                    splashLoopActor.setVisible(false)
                } else if (targetDistance < 0 && actor.getWorldX() <= myTargetWorldX) {
                    changeState(3)
                    getSplashLoopSpine().setAlpha(0f)
                }
            }

            COME_ASHORE -> {
                val trackEntry = getSpineObject().state.getCurrent(0)
                // Only the climb-out moves the actor back, at about 51.6 units per second. The
                // shake that follows stays in place.
                if (trackEntry?.animationName == "swimming/get_out_of_water") actor.setWorldX(actor.getWorldX() - dts * 33f * 1.5624999f)
                val comeashoreEntry = getTrackEntries()[0]
                if (comeashoreEntry != null && comeashoreEntry.isComplete) changeState(3)
            }

            HOME_RUN_OUT -> {
                val entry = getTrackEntries()[0]
                if (entry == null) {
                    changeState(3)
                    return
                }
                // After 1 s of track time, Z moves from the 457 set in changeState to 455.
                if (entry.trackTime > 1f) {
                    actor.setWorldZ(455f)
                }
                // trackTime plus the remaining time gives the end time, and the state ends 0.6 s
                // before it. A 2.0 s run-out ends at a track time of 1.4 s.
                val trackEndTime = entry.trackTime + entry.trackRemainingTime
                if (entry.isComplete || entry.trackTime > trackEndTime - 0.6f) {
                    changeState(3)
                }
            }

            DUCK_SWIM -> {
                // The target speed is 2.5 × speedScale × baseSpeed / cruiseSpeed, signed toward
                // the target. The duck reaches it through accelerateTo with rate 2.0.
                accelerateTo(Vector2(getSpeedScale() * 2.5f * getBaseSpeed() / getCruiseSpeed() * targetDistance.sign, 0f), 2.0f, dts)
                if (targetDistance > 0 && actor.getWorldX() >= myTargetWorldX) {
                    changeState(3)
                } else if (targetDistance < 0 && actor.getWorldX() <= myTargetWorldX) {
                    changeState(3)
                }
            }

            DUCK_SLIDE -> {
                accelerateTo(Vector2(0f), 0.3f, dts)
                // Brakes gently and ends at the target, or earlier once the X speed drops below
                // 0.1.
                if (targetDistance > 0 && actor.getWorldX() >= myTargetWorldX ||
                    targetDistance < 0 && actor.getWorldX() <= myTargetWorldX ||
                    abs(getVelocity().getData()[0]) < 0.1f)
                    changeState(3)
            }

            DUCK_COME_ASHORE -> {
                val trackEntry = getSpineObject().state.getCurrent(0)
                if (trackEntry?.animationName == "duck/get_out_of_water") {
                    actor.setWorldX(actor.getWorldX() - dts * 33f)
                }
                val comeashoreEntry = getTrackEntries()[0]
                if (comeashoreEntry != null && comeashoreEntry.isComplete)
                    changeState(3)
            }

            DUCK_SIT_BACK -> {
                accelerateTo(Vector2(0f), 0.3f, dts)
                if (targetDistance > 0 && actor.getWorldX() >= myTargetWorldX ||
                    targetDistance < 0 && actor.getWorldX() <= myTargetWorldX ||
                    abs(getVelocity().getData()[0]) < 0.1f)
                    changeState(3)
            }

            DUCK_FLIP -> {
                // Only brakes. The state ends through the rotation callbacks set up in
                // changeState.
                accelerateTo(Vector2(0f), 0.2f, dts)
            }

            DUCK_KRYA_KRYA -> {
                // Advances track 0 by an extra dts under a time scale of 0.2, then restores the
                // earlier scale.
                val ts = getTimeScale()
                this.setTimeScale(0.2F)
                advanceAnimation(0, dts)
                this.setTimeScale(ts)
            }
        }
    }



    /**
     * The duck always uses pose 0.
     */
    override fun getRandomPose(): Int {
        return if (isDuck) 0 else super.getRandomPose()
    }

    /**
     * Casts without a check, so a value that is not an EventBus.Event throws ClassCastException.
     */
    override fun onEvent(value: Any?) {
        onRainEvent(value as EventBus.Event)
    }

    /**
     * Once a duck mode state has set runAnimation, it is returned for every time and play flag.
     */
    override fun getAnimationName(time: Float, playing: Boolean): String {
        return if( runAnimation != null) checkNotNull(runAnimation)
        else super.getAnimationName(time, playing)
    }

    /**
     * These swim loops play at the inverse of the actor's scale, and other animations use the base
     * class's rule.
     */
    override fun getTrackTimeScale(trackIndex: Int, animName: String): Float {
        return when(animName) {
            "duck/swimming", "duck/swimming_idle", "swimming/swim", "duck/swimming_idle2" -> myRunSpeedScale
            else -> super.getTrackTimeScale(trackIndex, animName)
        }

    }

    override fun loadResources() {
        super.loadResources()
        // The two helper actors are created at fixed scales of their own and named for lookup and
        // logging.
        splashActor = createSpineActor("water_pluh", "animation", 0.78124994f)
        splashLoopActor = createSpineActor("water_splash", "animation", 0.23437499f)
        splashActor.setName("splash")
        splashLoopActor.setName("splash_loop")
    }

    override fun getHomeInAnimation(variant: Int): Pair<String, String> {
        return if (isDuck) Pair("duck/home_in", "open_home_in") else super.getHomeInAnimation(variant)
    }

    /**
     * Ignored while already coming ashore. Otherwise it clears the schedule and queues state 8
     * first. A current JUMP or TRY_WATER is queued again. In state 4 or any water state of this
     * class, an exit route is queued, and the same closing states follow. changeState(3) then
     * leaves the current state at once.
     */
    fun onRainEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {
            val forbiddenStates: Set<Int> = setOf(COME_ASHORE, DUCK_COME_ASHORE)
            if (forbiddenStates.contains(getCurrentState())) return
            clearSchedule()
            queueState(8, 0)
            val repeatedStates: Set<Int> = setOf(JUMP, TRY_WATER)
            val shouldResetState = repeatedStates.contains(getCurrentState())
            if (shouldResetState) {
                queueState(getCurrentState(), 0)
            }
            if (setOf(4).contains(getCurrentState()) || getCurrentState() >= 2000 && !setOf(TRY_WATER, HOME_RUN_OUT, DUCK_SET_MODE_RUN, DUCK_SET_MODE_WALK).contains(getCurrentState())) {
                if(isDuck) {
                    // The duck turns with DUCK_FLIP 0, swims 90 units past point 18 and comes
                    // ashore.
                    queueState(DUCK_FLIP, 0)
                    queueState(DUCK_SWIM, 90)
                    queueState(DUCK_COME_ASHORE, 0)
                }
                else {
                    // A human who is not diving or in state 4 and faces 2 dives and surfaces
                    // before heading out. Otherwise the human only surfaces. The swim of 140 and a
                    // 500 ms idle then lead to COME_ASHORE.
                    if (getCurrentState() != DIVE && getCurrentState() != 4) {
                        if (getDirection() == 2) {
                            queueState(DIVE, 0)
                            queueState(SURFACE, 0)
                        }
                    } else {
                        queueState(SURFACE, 0)
                    }

                    queueState(SWIM, 140)
                    queueState(IDLE, 500)
                    queueState(COME_ASHORE, 0)
                }
            }
            queueState(1, 2)
            queueState(18)
            queueState(500, 0)
            queueState(5, 0)
            changeState(3)
        }
    }

    override fun getHomeOutAnimation(rightVariant: Boolean): Pair<String, String> {
        return if (isDuck) Pair("duck/home_out", "open_home_out") else super.getHomeOutAnimation(
            rightVariant
        )

    }

    /**
     * Every constant is 2000 or more, so changeState handles it here instead of passing it to the
     * base class.
     */
    companion object {
        private const val JUMP = 2000
        private const val SURFACE = 2001
        private const val IDLE = 2002
        private const val SWIM = 2003
        private const val DIVE = 2004
        private const val COME_ASHORE = 2005
        private const val TRY_WATER = 2007
        private const val HOME_RUN_OUT = 2008
        private const val DUCK_SET_MODE_RUN = 2010
        private const val DUCK_SET_MODE_WALK = 2011
        private const val DUCK_SWIM = 2012
        private const val DUCK_SLIDE = 2013
        private const val DUCK_FLIP = 2014
        private const val DUCK_COME_ASHORE = 2015
        private const val DUCK_SIT_BACK = 2016
        private const val DUCK_KRYA_KRYA = 2017
    }

}
