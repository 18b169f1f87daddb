/*
 * Drives a grandpa character as a scripted house scene. It picks the door and character animations
 * for entering and leaving home, switches skeletons and skins, and runs stretch and umbrella
 * one-shots through state ids of 1000 and above. State ids below 1000 go to the base class.
 * Entering home can also place a second spine actor, the scene actor, next to the door, start it
 * playing and hide it again. Most animation handoffs either chain through completion callbacks or
 * return to base state 3 once their step is done.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.CharacterActor
import app.character.getHouse
import mood.HeadAnims
import rs.lib.mp.spine.SpineObject

abstract class GrandpaScene protected constructor(
    id: String,
    private val controller: SceneController,
    actor: Actor,
    startDelay: Int = 0
) : CharacterActor(id, actor, startDelay) {

    /**
     * Taken from the house once, at construction; getSpine and the home-in, update and removal
     * code all use this one actor.
     */
    private val sceneActor: Actor = getHouse().getExtraActor()

    /**
     * Returned by getAnimationSpeed, so it sets the door time scales in onHomeIn and, in the sled
     * subclass, the inverse walk time scale (1 / 1.3 ≈ 0.77).
     */
    private val scale = 1.3f

    init {
        actor.setMode(1)
        setSize(50f)
        setSpeed(2.2f)
        setAcceleration(5f)
        setHeight(54.687496f)
        setWidth(17.187498f)
        setDepth(10.937499f)
        setStepRatio(0.6f)
    }

    private fun getSpine(): SpineObject = sceneActor.getSpineObject()

    /**
     * Chooses the home-out animation: 1 and 2 pick the first two variants, anything else the default one.
     */
    private var homeState = 0

    fun setHomeState(value: Int) {
        homeState = value
    }

    private fun ignoreActor(value: Actor) {
        // ignore value
    }

    private fun showUmbrella() {
        attachItemToHand(0, 0, "umbrella", null, 0.93f)
    }

    private fun hideActor() {
        sceneActor.setVisible(false)
    }

    /**
     * Builds an eight-float transform in which only the fourth entry changes: 1 when show is true,
     * 0 otherwise. The same array is applied to every slot that HeadAnims.tintSlots lists.
     */
    private fun setSkinTint(show: Boolean) {
        val ct = floatArrayOf(
            1f, 1f, 1f, if (show) 1f else 0f,
            0f, 0f, 0f, 0f
        )
        HeadAnims.tintSlots().forEach { slot ->
            getSpineObject().setSlotColorTransform(slot, ct)
        }
    }

    /**
     * The variant picked by kind only applies with empty hands and when the skeleton has that
     * animation. Otherwise it falls back to index 1 if present, else index 2, with the
     * "open_home_in" door. For example, kind 2 with a missing index 5 animation yields index 1 or
     * 2.
     */
    override fun getHomeInAnimation(kind: Int): Pair<String, String> {
        if (!hasHandItems()) {
            if (kind == 1 && getSpineObject().state.hasAnimation(HeadAnims.homeInAnimations()[0])) {
                return Pair(HeadAnims.homeInAnimations()[0], "open_home_in_scene")
            }
            if (kind == 2 && getSpineObject().state.hasAnimation(HeadAnims.homeInAnimations()[5])) {
                return Pair(HeadAnims.homeInAnimations()[5], "open_scene_pig2")
            }
        }
        val anim = if (getSpineObject().state.hasAnimation(HeadAnims.homeInAnimations()[1])) {
            HeadAnims.homeInAnimations()[1]
        } else {
            HeadAnims.homeInAnimations()[2]
        }
        return Pair(anim, "open_home_in")
    }

    override fun getHomeOutAnimation(instant: Boolean): Pair<String, String> {
        // Example: homeState 2 picks index 1. If the skeleton lacks it, animName becomes
        // "home_out", and the door mapping below then gives "open_home_out".
        var animName = when (homeState) {
            1 -> HeadAnims.homeOutAnimations()[0]
            2 -> HeadAnims.homeOutAnimations()[1]
            else -> HeadAnims.homeOutAnimations()[2]
        }
        if (!getSpineObject().state.hasAnimation(animName)) animName = "home_out"
        val doorName = when (animName) {
            HeadAnims.homeOutAnimations()[0] -> "open_home_out_happy"
            HeadAnims.homeOutAnimations()[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }
        // The door name still falls back to "open_home_out" when the door lacks the mapped happy
        // or sad animation.
        return Pair(
            animName,
            if (getHouse().getDoor().hasAnimation(doorName)) doorName else "open_home_out"
        )
    }

    private fun returnToIdle() {
        stopWalking()
        onHomeIn()
    }

    /**
     * Replays the current track-0 animation with zero mix. Its completion posts resetToHome to the
     * main thread, so the change to state 3 runs later from the thread queue and not inside the
     * track's completion callback.
     */
    private fun playEntryThenSwitch() {
        stopWalking()
        val entry = playAnimation(0, currentAnims()[0], false, false, true)
        entry?.setMixDuration(0f)
        entry?.runOnComplete { playIdleAfterEntry() }
    }

    private fun playIdleAfterEntry() {
        rs.core.thread.Threads.main().post { resetToHome() }
    }

    private fun resetToHome() {
        changeState(3, 0)
    }

    override fun onHomeIn(instant: Boolean) {
        setDirection(1)
        stopWalking()
        // Carrying hand items forces pose 0. Otherwise getRandomPose gives 0, 1 or 2 unless a
        // subclass overrides it, and the pose feeds both the animation choice and the turn
        // threshold.
        val customPose = if (hasHandItems()) 0 else getRandomPose()
        val transition = getHomeInAnimation(customPose)
        val turnThreshold = when (customPose) {
            1 -> 3f
            // Pose 2 uses a threshold of about 9.53 (286 / 30), pose 1 uses 3, and all others use
            // 1.
            2 -> 286 / 30f
            else -> 1f
        }
        setTurnThreshold(turnThreshold)
        val entry = playAnimation(0, transition.first, false, instant)
        val doorEntry = getHouse().getDoor().playAnimation(transition.second, getAnimationSpeed())
        // The pair is stored only when both the character track and the door track exist.
        if (entry != null && doorEntry != null) {
            linkedTracks().add(Pair(entry, doorEntry))
        }
        if (customPose == 2) {
            sceneActor.setVisible(true)
            sceneActor.setDirection(2)
            sceneActor.worldX = body.worldX
            sceneActor.worldY = body.worldY
            // One unit above the door actor's z, so the scene actor is placed just in front of the
            // door; checkNotNull throws if the door has no actor.
            sceneActor.worldZ = checkNotNull(getHouse().getDoor().getDoorActor()).worldZ + 1f
            getSpine().setPlaying(true)

            val rnd = getRandom().nextInt(3, 6)
            // The delay works out to 4000 (120 * 1000 / 30), and nextInt(3, 6) picks one of
            // pig3.ogg, pig4.ogg or pig5.ogg.
            spineSoundTimer(120 * 1000L / 30L, "pig$rnd.ogg")

            val anim = listOf(
                "scene/open_door",
                "scene/open_door2"
            ).random()
            // Scaled by the same animation speed as the door, hidden again when it completes, and
            // linked with the character entry when one exists. The update(0f) call applies the new
            // animation's pose straight away.
            val doorAnim = getSpine().setAnimation(0, anim, false, true)
            doorAnim.timeScale = getAnimationSpeed()

            doorAnim.runOnComplete { hideActor() }
            if (entry != null) linkedTracks().add(Pair(entry, doorAnim))
            getSpine().update(0f)
        }

        getHouse().getDoor().playAnimation("idle", 1f, true)
    }

    override fun changeState(value: Int, name: Int) {
        if (value < 1000) {
            super.changeState(value, name)
            return
        }
        // For ids 1000 and above, the id and argument are stored and the linked tracks are cleared
        // before the branch runs.
        setStateId(value)
        setStateArg(name)
        linkedTracks().clear()
        when (getStateId()) {
            // The skeleton load and every skin branch below end in base state 3 within this same
            // call.
            1001 -> {
                currentAnims()[0] = ""
                getSpineObject().setSkeleton("grandpa.skel")
                onSkeletonLoaded()
                super.changeState(3, 0)
            }

            // The skin comes from the controller. A name containing "winter", e.g. "winter_coat",
            // sets the tint entry to 1, and any other name sets it to 0.
            1002 -> {
                val skin = controller.getSkin()
                getSpineObject().skeleton.setSkin(skin)
                getSpineObject().skeleton.setToSetupPose()
                setSkinTint(skin.contains("winter"))
                super.changeState(3, 0)
            }

            1003 -> {
                // Picks one of the three naked skins at random, with the tint entry at 0.
                val list = listOf("naked_flowers", "naked_gray", "naked_strip")
                val skin = list.random()
                getSpineObject().skeleton.setSkin(skin)
                getSpineObject().skeleton.setToSetupPose()
                setSkinTint(false)
                super.changeState(3, 0)
            }

            1004 -> {
                getSpineObject().skeleton.setSkin("sport")
                getSpineObject().skeleton.setToSetupPose()
                setSkinTint(true)
                super.changeState(3, 0)
            }

            1005 -> {
                getSpineObject().skeleton.setSkin("sport2")
                getSpineObject().skeleton.setToSetupPose()
                setSkinTint(true)
                super.changeState(3, 0)
            }

            // States 1009 to 1011 make the body visible and play a single non-looping track-0
            // animation; updateState then advances it.
            1009 -> {
                body.setVisible(true)
                playAnimation(0, "stretch", false)
            }

            1010 -> {
                body.setVisible(true)
                playAnimation(0, "umbrella/start_left", false)
            }

            1011 -> {
                body.setVisible(true)
                removeItem("umbrella")
                playAnimation(0, "umbrella/end_left", false)
            }

            502 -> {
                val up = name == 1
                val dest = if (up) 2 else 1
                if (getDirection() != dest) {
                    setDirection(dest)
                    val e = getRotationAnimation(currentAnims()[0], teleport = true)
                    if (e != null) {
                        val entry = playAnimation(0, e, false)
                        entry?.runOnComplete { playEntryThenSwitch() }
                        return
                    }
                    stopWalking()
                }
                super.changeState(3, 0)
            }

            500 -> {
                if (getDirection() != 1) {
                    setDirection(1)
                    clearPath()
                    walkHome(true, "walk/0") { returnToIdle() }
                } else {
                    onHomeIn()
                }
            }
        }
    }

    override fun updateState(dt: Long) {
        super.updateState(dt)
        // Converts the millisecond delta to seconds for updateTrack.
        val sec = dt / 1000f
        when (getStateId()) {
            500 -> {
                // If track 0 has no entry, the scene actor is hidden and the state goes back to 3.
                // Once the entry has completed, the actor is only hidden and the state stays
                // unchanged.
                val e = currentEntries()[0]
                if (e == null) {
                    sceneActor.setVisible(false)
                    changeState(3)
                } else if (e.isComplete()) {
                    sceneActor.setVisible(false)
                }
            }

            1009, 1011 -> {
                updateTrack(0, sec)
            }

            1010 -> {
                // Same as the other one-shots, but showUmbrella is handed to updateTrack so the
                // umbrella is attached through that callback.
                updateTrack(0, sec) { showUmbrella() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        sceneActor.whenReady { ignoreActor(it) }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Closing the umbrella starts with no crossfade; the 1011 branch has already removed the
        // umbrella item at that point.
        if (next in listOf("umbrella/end_left")) return 0f
        return super.getMixDuration(cur, next)
    }

    override fun getStateName(state: Int): String = when (state) {
        1001 -> "SKEL_MAN"
        1002 -> "SKIN_DEFAULT"
        1003 -> "SKIN_NAKED"
        1004 -> "SKIN_SPORT"
        1009 -> "STRETCH"
        1010 -> "UMBRELLA_OPEN"
        1011 -> "UMBRELLA_CLOSE"
        502 -> "TURN"
        500 -> "HOME_IN"
        501 -> "HOME_OUT"
        else -> super.getStateName(state)
    }

    /**
     * Hides the scene actor and drops the umbrella even if neither was shown.
     * Runs before CharacterActor's end hook (sound timers, hand items).
     */
    override fun onRemove() {
        sceneActor.setVisible(false)
        removeItem("umbrella")
        super.onRemove()
    }

    override fun getAnimationSpeed(): Float = scale


    /**
     * Starting walk/0 after leaving the water or after any home-out variant inserts walk/start
     * first. getTrackTimeScale then plays walk/start at 0.75.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? = when {
        cur == "swimming/get_out_of_water" -> {
            if (next == "walk/0") arrayOf("walk/start") else null
        }
        cur in HeadAnims.homeOutAnimations() -> {
            if (next == "walk/0") arrayOf("walk/start") else null
        }
        else -> super.getTransitionAnimations(cur, next)
    }

    override fun getTrackTimeScale(index: Int, name: String): Float = when (name) {
        "walk/start" -> 0.75f
        else -> super.getTrackTimeScale(index, name)
    }

    protected open fun getRandomPose(): Int = getRandom().nextInt(3)

    protected fun playUmbrellaAnimation() {
        playItemAnimation("umbrella", "animation", 1f)
    }

    override fun getRotationAnimation(walkAnim: String, teleport: Boolean): String? {
        // For these animations a teleport turn uses "rotation/0", and a normal turn uses no
        // rotation animation.
        if (walkAnim == "walk/0" || walkAnim == "walk/45" || walkAnim == "run/run" ||
            walkAnim in HeadAnims.homeOutAnimations() ||
            walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" ||
            walkAnim == "joy/joy_jump" || walkAnim == "stretch"
        ) {
            return if (teleport) "rotation/0" else null
        }
        // walk/from_45 works the other way round: it gets "rotation/from_45" only on a normal turn
        // and nothing on a teleport.
        if (walkAnim == "walk/from_45") {
            return if (teleport) null else "rotation/from_45"
        }
        return super.getRotationAnimation(walkAnim, teleport)
    }

    companion object
}
