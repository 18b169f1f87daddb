/*
 * Seats a grandma with a coffee cup and drives her through state 2002, whose sub-state picks a
 * coffee clip. loadResources creates the cup actor, and setCupVisible attaches it to her hand or
 * removes it. The cupVisible flag makes repeated calls do nothing. Placement and the start clip
 * are queued in onInitialize the same way as for the bench grandma. chooseNextAction repeats the
 * idle clip until rain or 180 s of activity, then queues the end clip and the leaving states.
 * loadResources must run before onRemove, because onRemove disposes the lateinit cup.
 */
package app.grandma

import app.character.CharacterActor
import app.character.getLandscape
import app.character.getVillage
import debug.DebugFlags
import events.EventBus
import math.Vector2
import rs.core.p
import rs.lib.mp.gl.actor.Actor

class GrandmaCoffee(
    controller: InteractableScript,
    actor: Actor,
    defaultWalkSpeedKmh: Int = 0
) : GrandmaActor("grandma_coffee", controller, actor, defaultWalkSpeedKmh), EventBus.EventListener {

    /**
     * Assigned in loadResources. Reading it earlier, for example in onRemove, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cupActor: Actor
    /**
     * Sub-state 0 is the start clip, 1 the end clip and 2 the idle clip.
     */
    private val coffeeAnims = arrayOf("coffee/start", "coffee/end", "coffee/idle")
    private var rainStarted = false
    /**
     * Tracks whether the cup is attached, so that setCupVisible attaches or removes it only when
     * this value changes.
     */
    private var cupVisible = false

    init {
        setScale(0.65f)
        setInteractive(false)
        nearbyActors.add(getVillage().getGrandpa())
    }

    override fun setState(index: Int, childIndex: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===" + actor.getName() + ".setState(" + getStateName(index) + ", " + childIndex + ")")

        if (index < 2000) {
            super.setState(index, childIndex)
            return
        }
        setStateId(index)
        setSubStateId(childIndex)
        if (index == 2002) {
            // Idle hides the cup and the end clip shows it. Start leaves it as onInitialize
            // set it.
            if (getSubStateId() == 2) {
                setCupVisible(false)
            } else if (getSubStateId() == 1) {
                setCupVisible(true)
            }

            // The sub-state indexes coffeeAnims directly, so any value above 2 throws.
            playAnimation(0, coffeeAnims[getSubStateId()], false)
        }
    }

    override fun resolveWalkAnim(walkAnim: String, forceAttach: Boolean): String? =
        if (walkAnim == coffeeAnims[1])
            /**
             * The end clip resolves to "rotation/0" only with forceAttach, and to null otherwise.
             */
            if (forceAttach) "rotation/0" else null
        else
            super.resolveWalkAnim(walkAnim, forceAttach)

    override fun getMixDuration(from: String, to: String): Float {
        return when (from) {
            // The end clip blends out over 0.25 s, while the start clip hands over to the idle
            // clip with no blend.
            coffeeAnims[1] -> 0.25f
            coffeeAnims[0] -> 0f
            else -> super.getMixDuration(from, to)
        }
    }

    override fun chooseNextAction() {
        // Unlike the bench variant, there is no start delay: the idle clip is queued on every
        // cycle until rain or an activity time above 180 s.
        if (rainStarted || elapsedTime() > 180f) {
            // The end clip, which shows the cup, plays first, followed by the base states 14, 18,
            // 500 and 5.
            addState(2002, 1)
            addState(14, 2)
            addState(18)
            addState(500)
            addState(5)
        } else {
            addState(2002, 2)
        }
    }

    override fun getStateName(index: Int) = when (index) {
        2002 -> "ACTION"
        else -> super.getStateName(index)
    }

    override fun onRemove() {
        super.onRemove()

        // The cup actor is disposed and then dropped from her items by the same "cup" name that
        // loadResources used.
        cupActor.dispose()
        removeItem("cup")

        getEventBus().unsubscribe(this)
    }

    override fun onInitialize() {
        addState(1000)
        val offset = Vector2(getVillage().getLayout().getX(actor), 65f)
        // Placement matches the bench grandma: spawn mode 1 places her at waypoint 34 plus the
        // offset directly, and otherwise walk states carry the truncated offset and the waypoint.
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
        addState(2002, 0)
        // Attaching here sets cupVisible to true, so the start clip plays with the cup in hand.
        setCupVisible(true)
        super.onInitialize()
        getEventBus().subscribe("rain", this)
        // Only rain and disappear are subscribed here, so appear never reaches handleEvent.
        getEventBus().subscribe("disappear", this)
    }

    override fun onEvent(event: Any?) {
        handleEvent(event as EventBus.Event)
    }

    fun handleEvent(e: EventBus.Event) {
        when (e.name) {
            "rain" -> {
                rainStarted = true
                // Every queued 2002 state is removed, including the end clip, before state 9 is
                // queued.
                removeStates { isCoffeeAction(it) }
                addState(9)
            }
            "disappear" -> {
                val source = checkNotNull(e.target)
                if (source.actor.getName() == "tractor") {
                    if (this.getTarget() == source.actor) {
                        setHeadVariation(CharacterActor.HeadVariation.RANDOM)
                    }
                }
            }
        }
    }

    override fun updateState(dt: Long) {
        super.updateState(dt)

        val t = dt / 1000f
        if (getStateId() == 2002) {
            separateNearby(t)
            // Track 0 is advanced manually only in state 2002.
            advanceTrack(0, t)
        }
    }

    public override fun loadResources() {
        super.loadResources()
        // Once the cup item is loaded, its own clip named "animation" starts on loop on track 0.
        cupActor = loadItem("cup", "animation", 1f) { actor -> playCupAnimation(actor) }
    }

    private fun playCupAnimation(actor: Actor) {
        actor.getSpine().setAnimation(0, "animation", true)
    }

    private fun setCupVisible(visible: Boolean) {
        // Skipping when nothing changes keeps the cup from being attached twice or removed when
        // absent.
        if (visible == cupVisible) return

        cupVisible = visible
        if (cupVisible) {
            // Attachment uses the "cup" name that loadResources registered, and hiding removes the
            // item by that same name.
            attachItemToHand(0, 0, "cup", null, 1f, Vector2(10f, 0f), Vector2(0f), 0f)
        } else {
            removeItem("cup")
        }
    }

    companion object {
        private fun isCoffeeAction(anim: Pair<Int, Int>): Boolean {
            // Any 2002 sub-state matches, so rain clears the start, end and idle clips alike.
            return anim.first == 2002
        }
    }
}
