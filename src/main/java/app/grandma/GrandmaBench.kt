/*
 * Seats a grandma on a bench and drives her through state 2000, whose sub-state indexes animNames.
 * onInitialize queues the skin state, then either places her at waypoint 34 or walks her there,
 * and then queues the start clip. chooseNextAction repeats the idle clip until rain or 180 s of
 * activity, then queues the end clip and the leaving states. While she idles, she asks grandpa
 * over the event bus to interact, up to two accepted times. A positive reply creates a thinking
 * pair that the next chooseNextAction rebalances once. Collisions and alarm events turn her head
 * toward grandpa.
 */
package app.grandma

import app.character.CharacterActor
import app.character.FirstAnimator
import app.character.getLandscape
import app.character.getVillage
import app.grandpa.GrandpaArtist
import app.grandpa.SceneController
import app.thinking.AFirstThinking
import app.thinking.BFirstThinking
import app.thinking.ThinkingPair
import debug.DebugFlags
import events.EventBus
import math.Vector2
import rs.core.p
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.gl.actor.Actor

class GrandmaBench(
    controller: InteractableScript,
    actor: Actor,
    private val startDelay: Int,
    defaultWalkSpeedKmh: Int = 0
) : GrandmaActor("grandma_bench", controller, actor, defaultWalkSpeedKmh),
    EventBus.EventListener {

    /**
     * Counts accepted replies from grandpa. Sub-state 2 stops sending requests once this reaches
     * 2.
     */
    private var interactionCount = 0
    private var rainStarted = false
    /**
     * The time scale for every clip named in animNames, applied through getTrackTimeScale.
     */
    private var benchSpeed = 1f
    /**
     * Sub-state 0 is the start clip, 1 the end clip and 2 the idle clip. This order is what
     * chooseNextAction and onInitialize rely on.
     */
    private val animNames = arrayOf(
        "bench/start",
        "bench/end",
        "bench/idle",
        "bench/wake_up_grandpa",
        "bench/wake_up_grandpa2",
        "bench/wake_up_grandpa3",
        "bench/wake_up_grandpa4",
        "monalisa/start",
        "monalisa/idle",
        "monalisa/reaction",
        "bench/sleep_start",
        "bench/sleep_idle",
        "bench/sleep_finish"
    )

    init {
        setInteractive(false)
        nearbyActors.add(getVillage().getGrandpa())
    }

    override fun setState(index: Int, childIndex: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===" + actor.getName() + ".setState(" + getStateName(index) + ", " + childIndex + ")")

        // Ids below 2000 go to GrandmaActor, which also covers 1000.
        if (index < 2000) {
            super.setState(index, childIndex)
            return
        }
        setStateId(index)
        setSubStateId(childIndex)
        if (index == 2000) {
            // The sub-state is used directly as an array index, so a value above 12 throws
            // ArrayIndexOutOfBoundsException.
            playAnimation(0, animNames[getSubStateId()], false)
            if (getSubStateId() == 2 && interactionCount < 2) {
                getEventBus().dispatch(EventBus.Event("interaction_request", this, handMode))
            }
        }
    }

    override fun onActorCollided(data: FirstAnimator.Data) {
        val actor = checkNotNull(data.actor)
        // Only the grandpa watch is registered, in onInitialize, with a distance of 100.
        if (actor.getName() == "grandpa") {
            wakeGrandpa(actor)
        }
    }

    override fun resolveWalkAnim(walkAnim: String, forceAttach: Boolean): String? =
        if (walkAnim == animNames[0] || walkAnim == animNames[1])
            if (forceAttach) "rotation/0" else null
        else
            super.resolveWalkAnim(walkAnim, forceAttach)

    override fun getMixDuration(from: String, to: String): Float = when (from) {
        // The end clip blends out over 0.25 s.
        animNames[1] -> 0.25f
        else -> super.getMixDuration(from, to)
    }

    override fun chooseNextAction() {
        // A thinking pair set by interaction_response is rebalanced once here and then dropped, so
        // each accepted reply affects one choice only.
        defaultMix?.rebalance()
        defaultMix = null
        // She stays seated until rain or an activity time above 180 s. With a nonzero startDelay,
        // nothing is queued while she waits.
        if (!rainStarted && !(elapsedTime() > 180f)) {
            if (startDelay == 0) {
                addState(2000, 2)
            }
            return
        }
        // The end clip plays first, then the base states 14, 18, 500 and 5 in that order.
        addState(2000, 1)
        addState(14, 2)
        addState(18)
        addState(500, 0)
        addState(5, 0)
    }

    override fun getStateName(index: Int): String {
        return if (index == 2000) "ACTION" else super.getStateName(index)
    }

    override fun onRemove() {
        super.onRemove()
        // Unsubscribing after the parent's removal stops events reaching a removed actor.
        getEventBus().unsubscribe(this)
    }

    override fun onEvent(event: Any?) {
        // Anything that is not an EventBus.Event throws ClassCastException here.
        handleEvent(event as EventBus.Event)
    }

    fun handleEvent(e: EventBus.Event) {
        if (DebugFlags.enabled && isLogEnabled()) p("===" + actor.getName() + ".onEvent(" + e.name + ")")
        when (e.name) {
            "rain" -> {
                rainStarted = true
                // Queued idle repeats are dropped so state 9 runs next. rainStarted also sends
                // later chooseNextAction calls to the leaving branch.
                removeStates { anim -> isBenchAction(anim) }
                addState(9, 0)
            }
            "beware_road", "dog_bark" -> {
                // A null target or target actor throws IllegalStateException from checkNotNull.
                wakeGrandpa(checkNotNull(e.target?.actor))
            }
            "appear" -> {
                val source = checkNotNull(e.target)
                if (source.actor.getName() == "tractor") {
                    setHeadVariation(CharacterActor.HeadVariation.TARGET, source.actor)
                }
            }
            "disappear" -> {
                val source = checkNotNull(e.target)
                if (source.actor.getName() == "tractor") {
                    // Her head goes back to random only if she is still looking at the tractor, so
                    // another target is kept.
                    if (this.getTarget() == source.actor) {
                        setHeadVariation(CharacterActor.HeadVariation.RANDOM)
                    }
                }
            }
            "interaction_request" -> {
                val source = checkNotNull(e.target)
                val script = checkNotNull(source.actor.script)
                // The reply is 1 only when the requester is grandpa and his SceneController's
                // current activity is GrandpaArtist; every other requester gets 0.
                if (source.actor == getVillage().getGrandpa() && script is SceneController && script.getCurrentActivity() is GrandpaArtist) {
                    getEventBus().dispatch(EventBus.Event("interaction_response", this, 1))
                } else {
                    getEventBus().dispatch(EventBus.Event("interaction_response", this, 0))
                }
            }
            "interaction_response" -> {
                val source = checkNotNull(e.target)
                // Only grandpa's reply with value 1 starts a thinking pair. nextInt(2) picks the
                // A-first or B-first order with equal odds.
                if (source.actor == getVillage().getGrandpa() && e.value == 1) {
                    val randomSeq = getRandom().nextInt(2)
                    val thinking = if (randomSeq == 0) AFirstThinking(source, this, ThinkingPair.StartMode.BOTH) else BFirstThinking(source, this, ThinkingPair.StartMode.BOTH)
                    interactionCount++
                    defaultMix = thinking
                }
            }
        }
    }

    override fun onInitialize() {
        addState(1000)
        // The x offset comes from the village layout and z is fixed at 65.
        val offset = Vector2(getVillage().getLayout().getX(actor), 65f)
        // Spawn mode 1 places her at waypoint 34 plus the offset at once. Otherwise the offset is
        // queued as integer states, so (120.7, 65) becomes 120 and 65, followed by waypoint 34.
        if (isSpawnMode(1)) {
            val path = getLandscape().getWaypoint(34).getPosition()
            actor.setWorldPositionXZ(path.add(offset))
        } else {
            addState(18)
            addState(501, 1)
            addState(12, offset.toFloatArray()[0].toInt())
            addState(13, offset.toFloatArray()[1].toInt())
            addState(11, 34)
        }
        // The start clip is queued after the placement on either path.
        addState(2000, 0)
        super.onInitialize()
        getEventBus().subscribe("rain", this)
        getEventBus().subscribe("appear", this)
        getEventBus().subscribe("disappear", this)
        getEventBus().subscribe("dog_bark", this)
        getEventBus().subscribe("beware_road", this)
        getEventBus().subscribe("interaction_request", this)
        getEventBus().subscribe("interaction_response", this)
        addCollisionWatch(FirstAnimator.Data("grandpa", distance = 100f))
    }

    private fun wakeGrandpa(actor: BaseActor) {
        val list = listOf(animNames[0], animNames[2])
        // Her head turns toward the actor for 8000 only while track 0 plays the start or idle
        // clip.
        if (list.contains(getCurrentAnimations()[0])) {
            setHeadVariation(CharacterActor.HeadVariation.TARGET, actor, 8000)
        }
    }

    override fun updateState(dt: Long) {
        super.updateState(dt)
        // For example, a dt of 16 becomes 0.016.
        val t = dt / 1000f
        if (getStateId() == 2000) {
            separateNearby(t)
            // Track 0 is advanced manually only in state 2000.
            advanceTrack(0, t)
        }
    }

    override fun getTrackTimeScale(index: Int, name: String): Float {
        return if (animNames.contains(name)) benchSpeed else super.getTrackTimeScale(index, name)
    }

    companion object {
        private fun isBenchAction(anim: Pair<Int, Int>): Boolean {
            // Only sub-state 2, the idle clip, matches, so any queued start or end clip stays.
            return anim.first == 2000 && listOf(2).contains(anim.second)
        }
    }
}
