/*
 * Runs a fishing scene that switches the character to a fisherman skeleton, casts, and then loops
 * through idle, sleeping, catching a fish or hooking garbage. Scene states 2000 to 2006 are
 * handled here, and lower codes go to GrandpaScene. Each state change first hides the fish and
 * garbage slots and clears the glare attachments, so a catch prop shows only during the state that
 * sets it. setCatch or setFishType must be called before onInitialize for a golden fish to change
 * placement and skip straight to FISHING_SUCCESS. During a golden catch, updateState recomputes
 * slot colours every frame to pulse the fish and its glare and to add a warm glow.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import color.ColorMath
import color.ColorTransformUtils
import debug.DebugFlags
import math.MathUtils
import math.ColorTransform
import rs.core.log
import util.RandomGenerator

class GrandpaFishing(controller: SceneController, actor: Actor, variant: Int = 0) : GrandpaScene("grandpa_fishing", controller, actor, variant) {
    private var hasSkeleton = false
    private var fishType: String? = null
    private var goldenFishShown = false
    /**
     * A generator separate from sceneRandom, used only to pick the next non-failing fishing state.
     */
    private val catchRandom = RandomGenerator(1)
    private var fishAlpha = 1f
    private var garbageAlpha = 1f
    private var fishAttachment = ""

    init {
        actor.setPose(0)
        setSpeedFactor(1f)
    }

    private fun setFishAlpha(value: Float) {
        fishAlpha = value
        // Alpha goes in the fourth entry of the colour transform and the RGB multipliers stay at
        // 1.
        sprite().setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
    }

    private fun setGarbageAlpha(value: Float) {
        garbageAlpha = value
        for (slotName in garbageSlots) {
            sprite().setSlotColorTransform(slotName, floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
        }
    }

    override fun changeState(state: Int, value: Int) {
        if (DebugFlags.verbose) {
            if (isLogged) {
                log("===" + actor.name + ".setState(" + this.getStateName(state) + ", " + value + ")")
            }
        }
        // Set only once state 2000 has loaded the fisherman skeleton, so the fish, garbage and
        // glare slots are touched only after that skeleton is in place.
        if (hasSkeleton) {
            this.setFishAlpha(0f)
            this.setGarbageAlpha(0f)
            this.sprite().setAttachment("glare", "")
            this.sprite().setAttachment("glare_in_bucket", "")
        }
        if (state < 2000) {
            super.changeState(state, value)
            return
        }
        when (state) {
            2000 -> {
                this.storeState(state)
                // Clears the recorded animation name for track 0 before the skeleton is swapped.
                this.trackAnimationNames()[0] = ""
                this.sprite().setSkeleton("fisherman.skel")
                this.applySkeleton()
                this.hasSkeleton = true
                this.setRenderMode(3)
                // After the swap, base state 3 is entered through GrandpaScene.
                super.changeState(3, 0)
            }

            2001 -> {
                // Play mode 1 is set while casting; FISHING_FINISH sets mode 2, and updateState
                // restores mode 1 once the finish track has played through.
                this.setPlayMode(1)
                this.playAnimation(0, "fishing_start", false, false)
                this.storeState(state)
                Unit
            }

            2002 -> {
                this.setPlayMode(2)
                this.playAnimation(0, "fishing_finish", false, false)
                this.storeState(state)
                Unit
            }

            2003 -> {
                this.playAnimation(0, "fishing_idle", false, false)
                this.storeState(state)
                Unit
            }

            2004 -> {
                this.playAnimation(0, "fishing_sleep_start", false, false)
                this.playAnimation(0, "fishing_sleep_idle", false, true)
                this.playAnimation(0, "fishing_sleep_end", false, true)
                this.storeState(state)
                Unit
            }

            2005 -> {
                var entry = this.playAnimation(0, "fishing_success", false, false)
                // A random pick from fishSkins can already be gold_fish, because the list includes
                // goldFishSkin.
                this.fishAttachment = fishSkins.random()
                // A golden fish requested through setFishType is shown only on the first success;
                // its track jumps to 110/30 ≈ 3.67 s, and checkNotNull throws if playAnimation
                // returned no entry.
                if (this.fishType == "goldenFish" && !this.goldenFishShown) {
                    this.fishAttachment = goldFishSkin
                    this.goldenFishShown = true
                    checkNotNull(entry).trackTime = 110 / 30f
                }
                this.sprite().setAttachment("fish", this.fishAttachment)
                // Only the gold skin gets glare attachments, and any other fish clears them.
                if (this.fishAttachment == goldFishSkin) {
                    this.sprite().setAttachment("glare", "fx_0003_glare_1")
                    this.sprite().setAttachment("glare_in_bucket", "fx_0003_glare_1")
                } else {
                    this.sprite().setAttachment("glare", "")
                    this.sprite().setAttachment("glare_in_bucket", "")
                }
                this.setFishAlpha(1f)
                this.setFishAlpha(-1f)
                this.storeState(state)
                Unit
            }

            2006 -> {
                this.playAnimation(0, "fishing_fail", false, false)
                var attachmentName = drinkAttachments.random()
                // Both garbage slots get the same randomly chosen drink attachment.
                for (slotName in garbageSlots) {
                    this.sprite().setAttachment(slotName, attachmentName)
                }
                this.setGarbageAlpha(1f)
                this.setGarbageAlpha(-1f)
                this.storeState(state)
                Unit
            }
            else -> {
                Unit
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Casting and walking off after the finish blend in 0.9 s, and the fail animation starts
        // with no blend.
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        if (next == "fishing_fail") {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun chooseNextAction() {
        // After 180 seconds the finish animation is queued, followed by the base states for
        // leaving.
        if (this.elapsedTime() > 180f) {
            this.enqueueState(2002, 0)
            this.enqueueState(1, 2)
            this.queueState(18)
            this.enqueueState(500, 0)
            this.enqueueState(5, 0)
        } else {
            if (this.sceneRandom().nextInt(3) == 0) {
                this.queueState(2006)
            } else {
                // An offset of 0, 1 or 2 maps to FISHING_IDLE, FISHING_IDLE_SLEEP or
                // FISHING_SUCCESS.
                this.queueState(this.catchRandom.next(3) + 2003)
            }
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "SKEL_FISHERMAN"
            2001 -> "START_FISHING"
            2002 -> "STOP_FISHING"
            2003 -> "FISHING_IDLE"
            2004 -> "FISHING_IDLE_SLEEP"
            2005 -> "FISHING_SUCCESS"
            2006 -> "FISHING_FAIL"
            else -> super.getStateName(state)
        }
    }

    override fun onInitialize() {
        this.enqueueState(2000, 0)
        this.enqueueState(1002, 0)
        // With flag 1 or a golden fish, the character is placed straight at waypoint 18; otherwise
        // it walks there through states 1 with values 3 and 18.
        if (this.hasFlag(1) || fishType == "goldenFish") {
            var pos = waypoints().find(18).position()
            this.actor.worldX = pos.coords()[0]
            this.actor.worldZ = pos.coords()[1]
        } else {
            this.queueState(18)
            this.queueState(501)
            this.enqueueState(1, 3)
            this.enqueueState(1, 18)
        }
        // A golden fish goes straight to FISHING_SUCCESS instead of casting first.
        if (fishType == "goldenFish") {
            this.queueState(2005)
        } else {
            this.enqueueState(2001, 0)
        }
        super.onInitialize()
    }

    override fun updateState(ms: Long) {
        super.updateState(ms)
        val dt = ms / 1000f
        when (this.currentState()) {
            2001, 2006, 2003, 2004 -> {
                this.updateTrack(0, dt)
            }
            2002 -> {
                // The callback runs once, when the finish track completes, to return play mode to
                // 1.
                this.updateTrackOnce(0, dt) {
                    setPlayMode(1)
                }
            }
            2005 -> {
                if (fishAttachment == goldFishSkin) {
                    // Until this track time the fish is on the line, afterwards it lies in the bucket
                    val bucketTime = 293 / 30f
                    val entry = checkNotNull(this.trackEntries()[0])
                    // The pulse depends on elapsed scene time, so fish, glare and glow flicker
                    // together.
                    val pulse = ColorMath.pulse(this.elapsedTime(), 60f, 0.5f)
                    // The sprite's colour transform is copied, so lighting the fish does not
                    // change the sprite transform used for the glow below.
                    val lit = ColorTransformUtils.copy(sprite().requestColorTransform())
                    context().lightModel().applyLight(lit, actor.distanceMeters, "light")
                    val fishTransform = ColorTransformUtils.multiply(lit, ColorTransform(1f, 1f, 1f, pulse))
                    val trackTime = entry.trackTime
                    if (trackTime < bucketTime) {
                        val glareTransform = ColorTransformUtils.multiply(fishTransform, ColorTransform(1f, 1f, 1f, 0.75f))
                        sprite().setSlotColorTransform("fish", fishTransform, true)
                        sprite().setSlotColorTransform("glare", glareTransform, true)
                        sprite().setSlotColorTransform("glare_in_bucket", ColorTransformUtils.create(0f))
                        sprite().setSlotColorTransform("fish_in_bucket", ColorTransformUtils.create(-1f))
                    } else {
                        // The bucket glare fades in with progress between bucketTime and the end
                        // of the track, scaled by 0.75.
                        val progress = MathUtils.normalize(trackTime, bucketTime, entry.trackDuration)
                        val glareTransform = ColorTransformUtils.multiply(fishTransform, ColorTransform(1f, 1f, 1f, progress * 0.75f))
                        sprite().setSlotColorTransform("fish_in_bucket", fishTransform, true)
                        sprite().setSlotColorTransform("glare", ColorTransformUtils.create(0f))
                        sprite().setSlotColorTransform("glare_in_bucket", glareTransform, true)
                        this.setFishAlpha(-1f)
                    }
                    // Warm glow added to the whole figure
                    val glow = MathUtils.ramp(trackTime, 192 / 30f, 449 / 30f)
                    val ct = sprite().requestColorTransform()
                    val glowColor = ColorTransform(1f, 0.9f, 0.3f, pulse * glow * 0.5f)
                    context().lightModel().applyLight(ct, actor.distanceMeters, "ground")
                    // Each RGB channel gains the glow colour times its alpha: with pulse and glow
                    // both at 1 the alpha is 0.5, so the channels gain 0.5, 0.45 and 0.15.
                    ct[0] += glowColor.components()[0] * glowColor.components()[3]
                    ct[1] += glowColor.components()[1] * glowColor.components()[3]
                    ct[2] += glowColor.components()[2] * glowColor.components()[3]
                    sprite().applyColorTransform()
                }
                else {
                    // Non-gold catches keep both glares at 0 and the bucket fish slot at the -1
                    // transform.
                    sprite().setSlotColorTransform("glare", ColorTransformUtils.create(0f), true)
                    sprite().setSlotColorTransform("glare_in_bucket", ColorTransformUtils.create(0f))
                    sprite().setSlotColorTransform("fish_in_bucket", ColorTransformUtils.create(-1f))
                }
                this.updateTrack(0, dt)
            }
        }
    }

    fun setFishType(type: String?) {
        this.fishType = type
    }

    /**
     * Same as setFishType; "goldenFish" is the only value the shown code checks for.
     */
    fun setCatch(type: String?) = setFishType(type)

    companion object {
        private val goldFishSkin = "gold_fish"

        private val fishSkins = listOf(
            "fish_1",
            "fish_2",
            "fish_3",
            goldFishSkin,
        )

        private val drinkAttachments = listOf(
            "banka",
            "boot",
            "cola",
        )

        // Each garbage attachment is set on both slots, and their alpha changes together.
        private val garbageSlots = listOf(
            "garbage",
            "garbage2",
        )
    }
}
