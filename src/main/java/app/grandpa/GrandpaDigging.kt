/*
 * Drives a digging scene in which the character walks to one of two dig sites, digs along a line
 * in short stretches, and finishes by climbing out, throwing out an item or stopping for rain or a
 * timeout. chooseNextAction queues numbered states; changeState starts the animation for each
 * state above 2000, and updateState moves the character and waits for the tracks to end. A second
 * Spine actor shows the hole and oil effects. The chest and shovel are attached to the hands and
 * removed as the flags change. The rainStarted, digStyle, anchorPoint and targetPoint fields are
 * shared between these paths.
 */
package app.grandpa

import debug.DebugFlags
import math.MathUtils
import events.EventBus
import mood.Mood
import math.Vector2
import rs.lib.mp.gl.actor.Actor
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.p
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaDigging(controller: SceneController, actor: Actor, private val mood: Mood, sun: Int = 0) :
    GrandpaScene("grandpa_digging", controller, actor, sun), EventBus.EventListener {
    private var rainStarted = false
    private var fading = false
    private var digSite = 0
    private var animationActor: Actor? = null
    private var shovelTrack0Shown = false
    private var shovelTrack1Shown = false
    private var chestShown = false
    private val animationNames = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    private val secondaryAnimationNames = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Computed once at construction, so later changes to animationTimeScale() do not reach the
     * animations that use it in getTrackTimeScale.
     */
    private val inverseTimeScale = 1 / animationTimeScale()
    /**
     * Fixed for the whole scene. With 0, chooseNextAction digs in short stretches along a line.
     * With 1, it starts digging and goes straight into one deep dig with a random ending.
     */
    private val digStyle = random().nextInt(2)
    /**
     * Where the current dig stretch began. updateState ends state 2000 once worldX is stateParam
     * units from its x.
     */
    private var targetPoint = Vector2(0f, 0f)
    private var anchorPoint = Vector2(0f, 0f)

    init {
        setChangeLocked(true)
    }

    private fun setTrackListener(entry: SpineTrackEntry?) {
        entry?.setListener { _, eventType, _, eventName -> handleSpineEvent(eventType, eventName) }
    }

    // Spine events named "snd_<name>" play the sound "<name>.ogg"
    private fun handleSpineEvent(eventType: Int, eventName: String) {
        if (eventType == 5 && eventName.startsWith("snd_")) {
            val soundName = eventName.substring(4)
            playSound("$soundName.ogg")
        }
    }

    /**
     * The guard skips a second attach or remove when the flag already matches.
     * setShovelTrack0Shown does the same for hand track 0, and both use the item name "shovel".
     */
    private fun setShovelTrack1Shown(shown: Boolean) {
        if (shown == shovelTrack1Shown) return
        shovelTrack1Shown = shown
        if (shown) {
            attachItemToHand(1, 0, "shovel", null, 1f, Vector2(-65f, 55f).rotate(-130f), Vector2(0f), 130f)
        } else {
            removeItem("shovel")
        }
    }

    private fun setShovelTrack0Shown(shown: Boolean) {
        if (shown == shovelTrack0Shown) return
        shovelTrack0Shown = shown
        if (shown) {
            attachItemToHand(0, 0, "shovel", null, 1f, Vector2(-65f, 55f).rotate(-130f), Vector2(0f), 130f)
        } else {
            removeItem("shovel")
        }
    }

    private fun onClimbOutComplete() {
        this.playAnimation(0, this.animationNames[10], false)
        this.setShovelTrack0Shown(false)
    }

    /**
     * Along with the oil throw, the second actor plays oil_jet once, and the shovel leaves the
     * hand.
     */
    private fun onClimbOutShovelComplete() {
        this.playAnimation(0, this.animationNames[7], false)
        this.playAnimation(0, this.animationNames[15], false, true)
        val spine = this.findSpineObject()
        spine?.setAnimation(0, this.secondaryAnimationNames[2], false)
        this.setShovelTrack0Shown(false)
    }

    private fun onTreasureHoleComplete() {
        this.setTrackListener(this.playAnimation(0, this.animationNames[9], false))
        this.playAnimation(0, this.animationNames[12], false, true)
        this.playAnimation(0, this.animationNames[14], false, true)
        this.setShovelTrack0Shown(false)
    }

    private fun onShovelHoleComplete() {
        this.setTrackListener(this.playAnimation(0, this.animationNames[8], false))
        this.playAnimation(0, this.animationNames[11], false, true)
        this.setTrackListener(this.playAnimation(0, this.animationNames[13], false, true))
    }

    /**
     * The chest goes on hand track 0, slot 2, raised 10 units, and only when the flag changes.
     */
    private fun setChestShown(shown: Boolean) {
        if (shown == chestShown) return
        chestShown = shown
        if (shown) {
            attachItemToHand(0, 2, "chest", null, 1f, Vector2(0f, 10f))
        } else {
            this.removeItem("chest")
        }
    }

    private fun revealChest() {
        this.setChestShown(true)
    }

    /**
     * Called when the deep-dig track ends. It starts the fade in updateState and shows the item
     * that matches the ending: the chest for ending 2, and the shovel in both hands for ending 3.
     */
    private fun finishDigging() {
        fading = true
        when (this.stateParam()) {
            2 -> this.setChestShown(true)
            3 -> {
                this.setShovelTrack0Shown(true)
                this.setShovelTrack1Shown(true)
            }
        }
    }

    private fun findSpineObject(): SpineObject? {
        return animationActor?.spine()
    }

    /**
     * Queues a longer entrance, on a 1-in-5 chance from onInitialize, and plays animationNames[16]
     * through state 2004. Site 20 sends location 3 to action 14, and the other site sends 34.
     */
    private fun playStartSequence(locationId: Int) {
        enqueue(501)
        if (mood.isGood() && !isBusy()) {
            enqueue(1009)
        }
        if (locationId == 20) {
            this.queueAction(14, 3)
        } else {
            this.queueAction(14, 34)
        }
        enqueue(7)
        this.queueAction(2004, 16)
        this.queueAction(14, 2)
        enqueue(18)
        this.queueAction(500, 0)
        this.queueAction(4, 1000)
    }
    override fun changeState(state: Int, entryFlags: Int) {
        if (DebugFlags.enabled && this.isLoggingEnabled()) {
            p("===${actor.name}.setState(${this.getStateName(state)}, $entryFlags)")
        }
        // States below 2000 belong to the base scene. The rest store the state and entryFlags
        // first, so stateParam() below returns entryFlags.
        if (state < 2000) {
            super.changeState(state, entryFlags)
            return
        }
        this.storeState(state)
        this.storeStateParam(entryFlags)
        when (state) {
            2000 -> {
                targetPoint = this.currentPoint()
                // The index is always 0 here, so this plays the looping "diging/dig" and always
                // attaches the sound listener.
                val i2 = state - 2000
                val entry = playAnimation(0, animationNames[i2], true)
                if (i2 == 0) {
                    this.setTrackListener(entry)
                }
            }
            2002 -> {
                playAnimation(0, this.animationNames[state - 2000], false)
            }
            2004 -> {
                // The parameter is an index into animationNames. For example, 5 plays dig_sweat, 1
                // plays dig_start2 and 3 plays dig_finish2.
                playAnimation(0, this.animationNames[this.stateParam()], false)
            }
            2005 -> {
                // This anchor is what chooseNextAction measures drift against. Re-anchoring after
                // each turn resets the 125-unit limit.
                anchorPoint = this.currentPoint()
                setState(3)
            }
            2006 -> {
                val entry = playAnimation(0, this.animationNames[6], false)
                this.setTrackListener(entry)
                // The hole overlay faces the same way as the character. A zero default mix makes
                // the second actor's dig_hole start without blending.
                animationActor?.direction = actor.direction
                this.findSpineObject()?.setDefaultMix(0f)
                this.findSpineObject()?.setAnimation(0, secondaryAnimationNames[0], false)
                // The parameter picks one of four endings. chooseNextAction passes
                // random().nextInt(4), so it is always 0..3.
                when (this.stateParam()) {
                    0 -> entry?.runOnComplete { this.onClimbOutComplete() }
                    1 -> entry?.runOnComplete { this.onClimbOutShovelComplete() }
                    2 -> entry?.runOnComplete { this.onTreasureHoleComplete() }
                    3 -> entry?.runOnComplete { this.onShovelHoleComplete() }
                }
            }
            2007 -> {
                // A parameter of 1 shows the shovel in hand track 0, and any other value hides it.
                // The state then returns at once to 3.
                this.setShovelTrack0Shown(this.stateParam() == 1)
                setState(3)
            }
        }
    }

    /**
     * Keeps turning inside the scene's own animations. After dig or dig_sweat, a repeat gives
     * "diging/rotation". After any other of these animations, a repeat gives "rotation/0". Without
     * a repeat, both return null.
     */
    override fun pickWalkAnimation(walkAnim: String, repeat: Boolean): String? {
        return if (walkAnim == animationNames[0] || walkAnim == animationNames[5]) {
            if (repeat) animationNames[4] else null
        } else if (walkAnim in animationNames) {
            if (repeat) "rotation/0" else null
        } else {
            super.pickWalkAnimation(walkAnim, repeat)
        }
    }

    /**
     * Setting rainStarted makes updateState end a dig stretch, and it sends the next
     * chooseNextAction to its closing branch.
     */
    fun handleRainEvent(event: EventBus.Event) {
        if (event.type() == "rain") {
            rainStarted = true
            this.queueAction(9, 0)
        }
    }

    /**
     * The character only moves during part of each dig loop. For example, trackTime 2.7 with
     * duration 2 gives fraction 0.35, so speed is 0; at 0.7 it is half of baseSpeed(). The result
     * is 0 when track 0 is empty or its animation has no name.
     */
    override fun getMoveSpeed(): Float {
        val current = this.characterSpine().state.getCurrent(0)
        var speed = 0f
        if (current != null) {
            val animationName = current.animationName
            if (animationName != null) {
                val loopFraction = (current.trackTime / current.trackDuration) % 1f
                speed = if (animationName == animationNames[0]) {
                    if (0.67391306f <= loopFraction && loopFraction <= 0.8152174f) 0.5f * baseSpeed() else 0f
                } else {
                    super.getMoveSpeed()
                }
            }
        }
        return speed
    }

    /**
     * Returns no blend when leaving hole_shovel or when entering dig_start2, dig_finish2,
     * throw_out_shovel or throw_out_treasure, so these cut in at once.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return if (cur == animationNames[13]) {
            0f
        } else {
            val ss = listOf(animationNames[1], animationNames[3], animationNames[8], animationNames[9])
            if (ss.contains(next)) {
                0f
            } else {
                super.getMixDuration(cur, next)
            }
        }
    }

    override fun chooseNextAction() {
        // True only while track 0 plays "diging/dig". Otherwise the style-0 branch starts digging
        // from scratch.
        val digging = listOf(animationNames[0]).contains(this.currentAnimations()[0])
        if (!rainStarted && !(this.elapsedTime() > 180f)) {
            when (digStyle) {
                0 -> {
                    if (digging) {
                        // A 1-in-5 chance ends the dig with the treasure animation and then the
                        // exit actions for the dig site.
                        if (this.random().nextInt(5) == 0) {
                            this.queueAction(2002, 0)
                            this.queueAction(1, digSite)
                            this.queueAction(14, 2)
                            enqueue(18)
                            this.queueAction(500, 0)
                            this.queueAction(5, 0)
                        } else {
                            // The chance of a sweat pause grows as mood falls. For example, a
                            // level of 0.75 gives sqrt(0.25) = 0.5. A level outside 0..1 makes
                            // this NaN, and then sweatPause is always 0.
                            val sweatChance = sqrt(1f - mood.level())
                            val sweatPause = if (this.random().nextFloat() < sweatChance) 1 else 0
                            // Drift is measured only on x, against the anchor set by state 2005.
                            // Past 125 units on either side, action 502 gets 0 for the positive
                            // side and 1 for the negative side. Then the line is re-anchored and a
                            // 10-unit stretch is dug.
                            val drift = actor.worldX - anchorPoint.coords()[0]
                            if (drift > 0.0F && Math.abs(drift) > 125.0F) {
                                if (sweatPause != 0) {
                                    this.queueAction(2004, 5)
                                }
                                this.queueAction(502, 0)
                                enqueue(2005)
                                this.queueAction(2000, 10)
                            } else if (drift < 0.0F && Math.abs(drift) > 125.0F) {
                                if (sweatPause != 0) {
                                    this.queueAction(2004, 5)
                                }
                                this.queueAction(502, 1)
                                enqueue(2005)
                                this.queueAction(2000, 10)
                            } else if (sweatPause != 0) {
                                // The stretch splits into 75 and 65 units around the sweat pause,
                                // so it still totals 140, the same as a stretch without a pause.
                                this.queueAction(2000, 75)
                                this.queueAction(2004, 5)
                                this.queueAction(2000, 65)
                            } else {
                                this.queueAction(2000, 140)
                            }
                        }
                    } else {
                        // Begins digging: the shovel leaves hand 0, dig_start2 plays, the line is
                        // anchored, and a 10-unit stretch starts.
                        this.queueAction(2007, 0)
                        this.queueAction(2004, 1)
                        enqueue(2005)
                        this.queueAction(2000, 10)
                    }
                }
                1 -> {
                    this.queueAction(2007, 0)
                    this.queueAction(2004, 1)
                    enqueue(2005)
                    this.queueAction(2000, 10)
                    this.queueAction(2006, this.random().nextInt(4))
                    this.queueAction(1, digSite)
                    this.queueAction(14, 2)
                    enqueue(18)
                    this.queueAction(500, 0)
                    this.queueAction(5, 0)
                }
            }
        } else {
            // Rain, or more than 180 seconds, plays dig_finish2. Then it puts the shovel back in
            // hand 0 and queues the exit actions for digSite.
            this.queueAction(2004, 3)
            this.queueAction(2007, 1)
            this.queueAction(1, digSite)
            this.queueAction(14, 2)
            enqueue(18)
            this.queueAction(500, 0)
            this.queueAction(5, 0)
        }
    }

    override fun getStateName(i: Int): String {
        return when (i) {
            2000 -> "DIGS"
            2002 -> "TREASURE"
            2004 -> "ACTION"
            2005 -> "BEGIN_LINE"
            2006 -> "DIG_DEEP"
            2007 -> "SHOW_SPADE"
            else -> super.getStateName(i)
        }
    }

    /**
     * The chest and shovel are removed whether or not they are shown. This pairs with the "rain"
     * subscription made in onInitialize.
     */
    override fun onRemove() {
        animationActor?.dispose()
        removeItem("chest")
        removeItem("shovel")
        eventBus().unsubscribe(this)
        super.onRemove()
    }

    override fun onInitialize() {
        var siteOffset = Vector2(0f)
        val digSites = listOf(36, 20)
        // digSite is a location id, either 36 or 20, chosen at random.
        digSite = digSites.random(Random)
        // At site 20 the target lies beyond the site, away from location 3. For example, a site at
        // x 100 and location 3 at x 0 give an offset of 99, so the target is x 199.
        if (digSite == 20) {
            siteOffset = locations().byId(digSite).position().minus(locations().byId(3).position()).scale(0.99f)
            targetPoint = locations().byId(digSite).position().offsetBy(siteOffset)
        } else {
            targetPoint = locations().byId(digSite).position()
        }
        this.queueAction(1001, 0)
        this.queueAction(1002, 0)
        // With flag 1 the character is placed at the target at once, facing direction 2 at site
        // 20, and skips the walk-in queue.
        if (this.hasFlag(1)) {
            actor.worldX = targetPoint.coords()[0]
            actor.worldZ = targetPoint.coords()[1]
            if (digSite == 20) {
                this.setDirection(2)
            }
        } else {
            if (this.random().nextInt(5) == 0) {
                this.playStartSequence(digSite)
            }
            this.queueAction(2007, 1)
            enqueue(18)
            enqueue(501)
            if (mood.isGood() && !isBusy()) {
                enqueue(1009)
            }
            if (digSite == 20) {
                this.queueAction(14, 3)
                // The offset is passed as two integer parameters, so its fractional part is
                // dropped.
                this.queueAction(12, siteOffset.coords()[0].toInt())
                this.queueAction(13, siteOffset.coords()[1].toInt())
                this.queueAction(11, digSite)
            } else {
                this.queueAction(14, digSite)
            }
            enqueue(7)
        }
        super.onInitialize()
        // Subscribing after super.onInitialize matches the unsubscribe in onRemove.
        eventBus().subscribe("rain", this)
    }

    override fun updateState(l: Long) {
        super.updateState(l)
        val seconds = l.toFloat() / 1000.0F
        when (this.currentState()) {
            2000 -> {
                val direction = MathUtils.sign(this.walkDirection())
                val speed = this.getMoveSpeed()
                // While the dig loop is in a still phase and speed is 0, a fixed acceleration of 6
                // is used, so movement keeps to the pauses in the animation.
                val acceleration = if (speed > 0.0) this.walkAcceleration() else 6.0F
                this.updateMovement(Vector2(speed * direction, 0.0F), acceleration, seconds)
                val dug = Math.abs(actor.worldX - targetPoint.coords()[0])
                // A rain event or the 180-second limit ends a stretch early, as does reaching the
                // distance that the state parameter asks for.
                if (rainStarted || this.elapsedTime() > 180.0F || dug >= this.stateParam()) {
                    setState(3)
                }
            }
            2002 -> {
                this.updateTrackThen(0, seconds) { revealChest() }
            }
            2004 -> {
                updateTrack(0, seconds)
            }
            2006 -> {
                // The hole overlay follows the character every frame, 4 units higher, and stays
                // visible while the deep dig plays.
                animationActor?.visible = true
                animationActor?.worldX = actor.worldX
                animationActor?.worldY = actor.worldY + 4f
                animationActor?.worldZ = actor.worldZ
                this.updateTrackThen(0, seconds) { finishDigging() }
            }
        }
        val spine = this.findSpineObject()
        // The fade starts in finishDigging and removes alpha at 1/9 per second, so going from 1 to
        // 0 takes about 9 seconds.
        if (fading && spine != null) {
            spine.alpha -= seconds / 9f
        }
    }

    override fun onEvent(o: Any?) {
        // Only EventBus.Event objects are expected. Any other type throws ClassCastException.
        this.handleRainEvent(o as EventBus.Event)
    }

    override fun getTrackTimeScale(i: Int, name: String): Float {
        // dig_hole and throw_out_oil read the current time scale on every call. The other digging
        // animations use inverseTimeScale, which was fixed at construction.
        return if (name != animationNames[6] && name != animationNames[7]) {
            if (name in animationNames) inverseTimeScale else super.getTrackTimeScale(i, name)
        } else {
            1 / animationTimeScale()
        }
    }

    override fun loadResources() {
        super.loadResources()
        createSpineActor("chest", "animation", 1f)
        createSpineActor("shovel", "animation", 1f)
        // The overlay actor uses the character's scale, so the hole and oil line up with the
        // character. The chest and shovel use scale 1.
        animationActor = createSpineActor("diging_add", secondaryAnimationNames[2], actor.scale)
    }
}
