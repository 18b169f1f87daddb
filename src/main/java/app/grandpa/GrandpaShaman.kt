/*
 * Runs grandpa's shaman scene. onInitialize either places him directly beside a randomly chosen
 * nav point or queues the states that bring him there, then queues several rounds of state 2000.
 * loadResources loads a hidden "buben" actor into the home. States below 2000 are handled by
 * GrandpaScene; changeState and updateState here handle only 2000, which starts a track-0
 * animation and advances it each tick at the rate getTrackTimeScale gives. From onInitialize until
 * onRemove the scene listens for "rain": rain during a shaman animation replaces the queue with a
 * closing sequence and raises the mood.
 */
package app.grandpa

import rs.lib.mp.gl.actor.Actor
import app.character.getHome
import app.character.getLandscape
import debug.DebugFlags
import events.EventBus
import math.Vector2
import mood.Mood
import rs.core.log

class GrandpaShaman(
    controller: SceneController,
    actor: Actor,
    private val mood: Mood,
    randomIndex: Int = 0
) : GrandpaScene("grandpa_shaman", controller, actor, randomIndex), EventBus.EventListener {
    /**
     * Reciprocal of the animation speed, returned by getTrackTimeScale for every name in anims. A
     * speed of 2 gives 0.5.
     */
    private val inverseScale = 1 / getAnimationSpeed()
    /**
     * Track-0 names that belong to this scene. getTrackTimeScale rescales only these,
     * resolveWalkAnim overrides walking while one of them is active, and onRain acts only while
     * one of them plays.
     */
    private val anims = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )

    override fun changeState(state: Int, from: Int) {
        if (DebugFlags.enabled && isLogEnabled()) log("===${this.target.name}.setState(${getStateName(state)}, $from)")
        if (state < 2000) {
            super.changeState(state, from)
            return
        }
        setCurrentState(state)
        setCurrentStateArg(from)
        when (state) {
            2000 -> {
                startAnimation(0, anims[appearAnimIndex], false)
                // Sets the x and z velocity to zero so he stands still during the animation; y is
                // left unchanged.
                val v = getVelocity()
                val dv = Vector2(0f)
                v.xyz()[0] = dv.xy()[0];
                v.xyz()[2] = dv.xy()[1]
            }
        }
    }

    /**
     * If walkAnim is one of anims, walking back becomes "rotation/0" and walking forward returns
     * null; any other name goes to the base.
     */
    override fun resolveWalkAnim(walkAnim: String, back: Boolean): String? {
        return if (anims.contains(walkAnim)) {
            if (back) "rotation/0" else null
        } else super.resolveWalkAnim(walkAnim, back)
    }

    /**
     * Queues the closing run whenever the base asks for more: state 2000 with arg 1, then 14 (arg
     * 2), 18, 500 and 5. onRain queues the same tail after one extra 2000 step.
     */
    override fun chooseNextAction() {
        enqueueState(2000, 1)
        enqueueState(14, 2)
        addState(18)
        addState(500)
        addState(5)
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "ACTION"
            else -> super.getStateName(state)
        }
    }

    override fun onRemove() {
        super.onRemove()
        getEventBus().unsubscribe(this)
    }

    override fun onInitialize() {
        // Picks one of two nav-point pairs at random. The offset runs from point key to point
        // value, and value is also used for placement and for state 11.
        val option = mapOf(2 to 0, 3 to 1).entries.random()
        // look is point value minus point key, scaled by a factor in [0.4, 0.6). A difference of
        // (100, 50) with nextFloat 0.5 gives factor 0.5 and look (50, 25).
        val look = getNavGraph().getPoint(option.value).getPosition()
            .sub(getNavGraph().getPoint(option.key).getPosition())
            .scale(0.4f + getRandom().nextFloat() * 0.2f)

        addState(1001)
        addState(1002)

        // With option 1 he is placed at point value minus look, 40 to 60% of the way back toward
        // point key, and no movement states are queued.
        if (hasOption(1)) {
            val position = getNavGraph().getPoint(option.value).getPosition().sub(look)
            target.worldX = position.xy()[0]
            target.worldZ = position.xy()[1]
        } else {
            addState(18)
            addState(501)
            if (mood.isPositive() && !hasHandItems()) enqueueState(1009, 0)
            if (option.value == 1) enqueueState(1, 3)
            // The offset is negated and truncated toward zero by toInt, so a look of (50.7, -25.3)
            // gives the args -50 and 25.
            enqueueState(12, -look.xy()[0].toInt())
            enqueueState(13, -look.xy()[1].toInt())
            enqueueState(11, option.value)
        }

        enqueueState(2000, 0)
        enqueueState(2000, 2)
        enqueueState(2000, 3)
        if (getRandom().nextBoolean()) enqueueState(2000, 2)
        setChangeLocked(true)

        attachItemToHand(1, 0, "buben", null, 1f, Vector2(0f, -25f))
        super.onInitialize()
        // Subscribes last; from here on a "rain" event can clear the queue built above.
        getEventBus().subscribe("rain", this)
    }

    override fun updateState(dt: Long) {
        super.updateState(dt)
        // dt is in milliseconds, so 16 ms advances track 0 by 0.016 s, and only while in state
        // 2000.
        val sdt = dt / 1000f
        when (getCurrentState()) {
            2000 -> updateTrack(0, sdt)
        }
    }

    private fun attachItem(item: Actor) {
        val home = this.getHome()
        // A load that finishes after the home is disposed adds nothing.
        if (!home.isDisposed) {
            home.container.addChild(item)
        }
    }

    override fun getTrackTimeScale(track: Int, name: String): Float {
        for (a in anims) {
            if (a == name) return inverseScale
        }
        return super.getTrackTimeScale(track, name)
    }

    /**
     * Every event is cast to EventBus.Event; any other payload makes the cast throw.
     */
    override fun onEvent(event: Any?) {
        onRain(event as EventBus.Event)
    }

    fun onRain(event: EventBus.Event) {
        when (event.getType()) {
            "rain" -> {
                // Rain only matters while track 0 plays one of anims; otherwise the current queue
                // is kept.
                if (!anims.contains(getTrackAnims()[0])) return
                clearStates()
                enqueueState(2000, 1)
                enqueueState(2000, 4)
                enqueueState(14, 2)
                addState(18)
                addState(500)
                addState(5)
                mood.add(0.5f)
            }
        }
    }

    companion object {}

    override fun loadResources() {
        super.loadResources()
        val item = Actor(getLandscape().view)
        item.visible = false
        item.name = "buben"
        item.setAssetPath("grandpa")
        item.setAtlasName("grandpa")
        item.setSkeletons(arrayOf("buben.skel"))
        item.setAnimationName("animation")
        item.scale = 1.0f

        // attachItem runs from the load callback, so the item joins the home container only after
        // loading finishes.
        item.load {
            attachItem(item)
        }
    }


}
