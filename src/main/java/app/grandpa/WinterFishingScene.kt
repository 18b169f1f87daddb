/*
 * Runs an ice-fishing session. onInitialize places the actor at location 18 or queues the walk in,
 * then queues state 14 with 40, state 502, and the start, drill and second-start steps. Every
 * custom animation runs through the single state 2000, whose parameter indexes the animations
 * array. chooseNextAction repeats rounds of idles followed by a success or a fail until elapsed
 * time passes 180, then queues the finish and the leave states. A gold fish catch drives a pulsing
 * glare and added light through color transforms in updateState.
 */
package app.grandpa

import color.ColorMath
import color.ColorTransformUtils
import debug.DebugFlags
import kotlin.random.Random
import math.ColorTransform
import math.MathUtils
import math.Vector2
import rs.core.log
import rs.lib.mp.gl.actor.Actor
import app.character.getOwner

class WinterFishingScene(pCon: SceneController, pActor: Actor, pWalkAnimIndex: Int) : GrandpaScene("grandpa_winter_fishing", pCon, pActor, pWalkAnimIndex) {
    companion object {
        /**
         * These values are both indexes into animations and the parameter passed with state 2000.
         */
        private const val START = 0
        private const val DRILL_HOLE = 1
        private const val START2 = 2
        private const val FINISH = 3
        private const val IDLE = 4
        private const val SUCCESS = 5
        private const val FAIL = 6

        private val trashItems = listOf("banka", "boot", "cola")
        private val fishItems = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    private val animations = arrayOf(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail"
    )

    /**
     * Fixed at construction and returned by getTrackTimeScale for the seven fishing animations, so
     * a scene time scale of 2 gives them 0.5.
     */
    private var animationScale = 1f / getTimeScale()
    /**
     * Written on SUCCESS and compared in updateState against the last fish to detect a gold fish.
     */
    private var caughtFish = ""

    override fun changeState(pState: Int, pTransitionIndex: Int) {
        if (DebugFlags.enabled && isLogEnabled()) log("===${actor.name}.setState(${getStateName(pState)}, $pTransitionIndex)")
        // The garbage, fish and glare slots are reset before every state change, base-class states
        // included, so a catch shown in one step does not carry into the next.
        getSpineObject().setAttachment("garbage", "")
        getSpineObject().setAttachment("fish", "")
        getSpineObject().setAttachment("fx_0003_glare_3", "")
        if (pState < 2000) {
            super.changeState(pState, pTransitionIndex)
            return
        }

        setStateId(pState)
        setStateParam(pTransitionIndex)
        when (pState) {
            2000 -> {
                // The parameter indexes the seven-entry array directly; a value outside 0 to 6
                // throws.
                playAnimation(0, animations[getStateParam()], false)
                when (getStateParam()) {
                    START -> {
                        // START takes the bucket out of the hand; the FINISH callback in
                        // updateState puts it back.
                        removeItem("bucket")
                    }

                    SUCCESS -> {
                        caughtFish = fishItems.random(Random)
                        getSpineObject().setAttachment("fish", caughtFish)
                        // Only the last fish, gold_fish, also sets the glare attachment.
                        if (caughtFish == fishItems.last()) {
                            getSpineObject().setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                        }
                    }

                    FAIL -> {
                        getSpineObject().setAttachment("garbage", trashItems.random(Random))
                    }
                }
            }
        }
    }

    override fun getMixDuration(pAnim1: String, pAnim2: String): Float {
        // The start, success and fail animations cut in with no mix from the previous one.
        if (listOf(animations[START], animations[SUCCESS], animations[FAIL]).contains(pAnim2)) {
            return 0f
        }
        return super.getMixDuration(pAnim1, pAnim2)
    }

    override fun chooseNextAction() {
        // After 180 the session ends: the finish animation plays, then state 14 with 2 and the
        // queued leave states.
        if (getElapsedTime() > 180) {
            addState(2000, FINISH)
            addState(14, 2)
            queueState(18)
            queueState(500)
            queueState(5)
        } else {
            // nextInt(1, 4) yields 1 to 3, and 0..r runs r + 1 times, so each round has 2 to 4
            // idles; for example, r = 2 gives 3.
            val r = getRandom().nextInt(1, 4)
            for (i in 0..r) {
                addState(2000, IDLE)
            }
            // nextInt(3) is 0 one time in three, so fail has a one-in-three chance and success two
            // in three.
            if (getRandom().nextInt(3) == 0) {
                addState(2000, FAIL)
            } else {
                addState(2000, SUCCESS)
            }
        }
    }

    override fun getStateName(pState: Int): String {
        return when (pState) {
            2000 -> "ACTION"
            else -> super.getStateName(pState)
        }
    }

    override fun onInitialize() {
        queueState(1001)
        queueState(1002)
        if (hasFlag(1)) {
            val p = getLocations().findById(18).position()
            actor.worldX = p.coords()[0]
            actor.worldZ = p.coords()[1]
        } else {
            queueState(18)
            queueState(501)
        }
        addState(14, 40)
        addState(502, 0)
        addState(2000, START)
        addState(2000, DRILL_HOLE)
        addState(2000, START2)
        // Bucket held at offset (0, -40) until the START step removes it.
        attachItemToHand(1, 1, "bucket", null, 1f, Vector2(0f, -40f))
        super.onInitialize()
    }

    override fun updateState(pDt: Long) {
        super.updateState(pDt)
        val t = pDt / 1000f
        if (getStateId() == 2000) {
            // The color effects run only while the success animation shows the gold fish.
            if (getStateParam() == SUCCESS && caughtFish == fishItems.last()) {
                // These are about 6.17, 2.13 and 7.1 in track time.
                val timeOffset = 185 / 30f
                val timeDuration = 64 / 30f
                val timeDurationEnd = 213 / 30f

                val e = checkNotNull(getTrackEntries()[0])
                val trackTime = e.trackTime
                val m = ColorMath.pulse(getElapsedTime(), 60f, 0.5f)
                // A copy is lit with "light" so the slot transforms below leave the spine's own
                // transform alone; the fish transform multiplies its alpha by the pulse m.
                val slot = ColorTransformUtils.copy(getSpineObject().requestColorTransform())
                getContext().getColorizer().applyLighting(slot, actor.distanceMeters, "light")

                val fishTransform = ColorTransformUtils.multiply(slot, ColorTransform(1f, 1f, 1f, m))

                // Before 6.17 the fish slot gets the pulsed transform and the glare slot gets 0.75
                // of it.
                if (trackTime < timeOffset) {
                    val glareTransform = ColorTransformUtils.multiply(fishTransform, ColorTransform(1f, 1f, 1f, 0.75f))
                    getSpineObject().setSlotColorTransform("fish", fishTransform, true)
                    getSpineObject().setSlotColorTransform("fx_0003_glare_3", glareTransform, true)
                }
                val clamp = MathUtils.normalize(trackTime, timeDuration, timeDurationEnd)

                val ct2 = getSpineObject().requestColorTransform()
                val light = ColorTransform(1f, 0.9f, 0.3f, m * clamp * 0.5f)
                getContext().getColorizer().applyLighting(ct2, actor.distanceMeters, "ground")
                // Light is added weighted by its alpha: with m = 1 and clamp = 1 the alpha is 0.5,
                // adding 0.5 red, 0.45 green and 0.15 blue.
                ct2[0] += light.rgba()[0] * light.rgba()[3]
                ct2[1] += light.rgba()[1] * light.rgba()[3]
                ct2[2] += light.rgba()[2] * light.rgba()[3]
                getSpineObject().applyColorTransform()
            }

            // The callback restores the bucket only for the FINISH step.
            advanceTrackThen(0, t) {
                if (getStateParam() == FINISH) {
                    attachItemToHand(1, 1, "bucket", null, 1f, Vector2(0f, -40f))
                }
            }
        }
    }

    override fun getTrackTimeScale(pTransitionIndex: Int, pAnimationName: String): Float {
        return if (pAnimationName in animations) animationScale else super.getTrackTimeScale(pTransitionIndex, pAnimationName)
    }

    override fun loadResources() {
        super.loadResources()
        // The bucket actor is added to the content only if the owner is not disposed when loading
        // completes.
        Actor(getContext()).apply {
            // The bucket actor is created hidden and is only added to the owner's content from the
            // load callback.
            visible = false
            name = "bucket"
            setDirectory("grandpa")
            setAtlasName("grandpa")
            setSkeletonFiles(arrayOf("bucket.skel"))
            setDefaultAnimation("animation")
            scale = 1f
            load { _ ->
                if (!getOwner().disposed) getOwner().getContent().addChild(
                    this
                )
            }
        }
    }
}
