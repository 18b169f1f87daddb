package app.character

import android.os.Handler
import android.os.Looper
import math.Vector2
import mood.HeadAnims
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.spine.SpineTrackEntry
import script.SpineEvents
import script.SpineTimer
import sound.SoundChannel

/**
 * A human on ActorCommands: leaves and enters the house through the door with paired body and
 * door clips (states 18, 500, 501, turns with 502), carries items in the hands, turns the head,
 * and plays sounds.
 */
abstract class CharacterActor(id: String, actor: Actor, flags: Int = 0) : ActorCommands(id, actor, flags) {

    enum class HeadVariation { NONE, RANDOM, RANDOM_FORWARD, TARGET }

    // ---------------------------------------------------------------- door states

    override fun enterBaseState(state: Int, arg: Int) {
        when (state) {
            18 -> storeAndArg(state, arg)
            500 -> {
                storeAndArg(state, arg)
                if (getDirection() != 1) {
                    setDirection(1)
                    clearPath()
                    walkHome(true, "walk/0") {
                        stopWalking()
                        onHomeIn()
                    }
                } else {
                    onHomeIn()
                }
            }
            501 -> {
                storeAndArg(state, arg)
                homeOut(arg != 0)
            }
            502 -> {
                storeAndArg(state, arg)
                turn(if (arg == 1) 2 else 1)
            }
            else -> super.enterBaseState(state, arg)
        }
    }

    private fun storeAndArg(state: Int, arg: Int) {
        storeState(state)
        setStateArg(arg)
        linkedTracks().clear()
    }

    /** Out of the door at waypoint 2: the body and door clips of getHomeOutAnimation together. */
    private fun homeOut(carrying: Boolean) {
        actor.setWorldPositionXZ(getNavGraph().node(DOOR_POINT).position())
        setDirection(2)
        actor.isVisible = true
        val anims = getHomeOutAnimation(carrying)
        val body = playAnimation(0, anims.first as String, false)
        val door = owner.playDoor(anims.second as String, getTimeScale(), false)
        if (body != null && door != null) linkedTracks().add(Pair(body, door))
        owner.playDoor("idle", 1f, true)
    }

    /** Start hook: a script started on site (flag 1) shows the character where it placed it. */
    override fun onInitialize() {
        if (hasFlag(1)) actor.isVisible = true
        super.onInitialize()
    }

    /** The way in (state 500's work) under an activity's own 500. */
    fun goHome() = enterBaseState(500, 0)

    /** Into the house: body and door clips of getHomeInAnimation, then the door rests. */
    open fun onHomeIn(instant: Boolean = false) {
        setDirection(1)
        stopWalking()
        val anims = getHomeInAnimation()
        val body = playAnimation(0, anims.first as String, false, instant)
        val door = owner.playDoor(anims.second as String, getTimeScale(), false)
        if (body != null && door != null) linkedTracks().add(Pair(body, door))
        owner.playDoor("idle", 1f, true)
    }

    /** Turns the facing around mid-clip (a carrying clip's "flip" event or its end). */
    protected open fun flipDirection() = setDirection(if (getDirection() == 1) 2 else 1)

    /** (body clip, door clip) for going in; [kind] picks a pose where the subclass has several. */
    open fun getHomeInAnimation(kind: Int = 0): Pair<*, *> = Pair("home_in", "open_home_in")

    /** (body clip, door clip) for coming out; [carrying]: with something in the hands. */
    open fun getHomeOutAnimation(carrying: Boolean): Pair<*, *> = Pair("home_out", "open_home_out")

    /** Turns to [dest] in place: the rotation clip, then the same clip reversed, then state 3. */
    private fun turn(dest: Int) {
        if (getDirection() == dest) {
            setState(3)
            return
        }
        setDirection(dest)
        val rot = resolveWalkAnim(currentAnims()[0], true)
        val entry = if (rot != null) playAnimation(0, rot, false) else null
        if (entry == null) {
            setState(3)
            return
        }
        val turnState = getStateId()
        entry.runOnComplete {
            val back = playAnimation(0, rot!!, false, false, true)
            if (back == null) {
                handler.post { if (getStateId() == turnState) setState(3) }
            } else {
                back.runOnComplete { handler.post { if (getStateId() == turnState) setState(3) } }
            }
        }
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun updateState(dt: Long) {
        super.updateState(dt)
        val sec = dt / 1000f
        when (getStateId()) {
            18 -> if (owner.isDoorIdle()) setState(3)
            500 -> if (!isWalkingHome) {
                val e = currentEntries()[0]
                if (e == null || (e.isComplete && getStateTime() >= getTurnThreshold())) {
                    actor.isVisible = false
                    setState(3)
                }
            }
            501 -> {
                val e = currentEntries()[0]
                if (e == null || e.isComplete) setState(3)
            }
        }
        updateHead(sec)
        updateItems()
        updateTimers(dt)
    }

    // ---------------------------------------------------------------- walk clips

    /** Depth clips: "/0" straight, "/45" away from the camera, "/from_45" towards it; "run/run" running. */
    override fun getWalkAnimation(depth: Float, away: Boolean): String =
        if (moveType == "run") "run/run" else "walk/" + if (depth < 20f) "0" else if (away) "45" else "from_45"

    /** Clips played between [cur] and [next] on track 0 (walk/start before walking, ...). */
    open fun getTransitionAnimations(cur: String, next: String): Array<String>? = getRotationAnims(cur, next)
    open fun getRotationAnims(cur: String, next: String): Array<String>? = null

    override fun playAnimation(track: Int, name: String, loop: Boolean, add: Boolean, reverse: Boolean, timeScale: Float): SpineTrackEntry? {
        if (track == 0 && !add && name != currentAnims()[0]) {
            val between = getTransitionAnimations(currentAnims()[0], name)
            if (between != null && between.isNotEmpty()) {
                var first = true
                for (clip in between) {
                    super.playAnimation(0, clip, false, !first, false, Float.NaN)
                    first = false
                }
                return super.playAnimation(0, name, loop, true, reverse, timeScale)
            }
        }
        return super.playAnimation(track, name, loop, add, reverse, timeScale)
    }

    // ---------------------------------------------------------------- head

    private var headVariation = HeadVariation.NONE
    private var headTarget: BaseActor? = null
    private var headTimeLeftMs = 0
    private var headNextSec = 0f

    /** Sets how the head moves; TARGET looks at [target] for [durationMs] (0: until changed), then RANDOM. */
    fun setHeadVariation(v: HeadVariation, target: BaseActor? = null, durationMs: Int = 0) {
        headVariation = v
        headTarget = if (v == HeadVariation.TARGET) target else null
        headTimeLeftMs = durationMs
        headNextSec = 0f
    }

    fun getHeadVariation(): HeadVariation = headVariation

    fun getTarget(): BaseActor? = headTarget

    /** Whether the head may move over body clip [baseAnim]. */
    open fun isTrackable(baseAnim: String): Boolean = true

    /** Seconds a head clip blends in. */
    open fun getBlendDuration(headAnim: String): Float = 0.5f

    private fun updateHead(sec: Float) {
        if (headVariation == HeadVariation.TARGET && headTimeLeftMs > 0) {
            headTimeLeftMs -= (sec * 1000).toInt()
            if (headTimeLeftMs <= 0) setHeadVariation(HeadVariation.RANDOM)
        }
        if (headVariation == HeadVariation.NONE || !isTrackable(currentAnims()[0])) {
            if (currentAnims()[HEAD_TRACK].isNotEmpty()) setTrackMix(HEAD_TRACK, 0.2f)
            return
        }
        headNextSec -= sec
        if (headNextSec > 0f) return
        val names = HeadAnims.getNames()
        val clip = when (headVariation) {
            HeadVariation.TARGET -> {
                val t = headTarget
                if (t != null && (t.worldX > actor.worldX) != (getDirection() == 2)) names[2] else names[1]
            }
            HeadVariation.RANDOM_FORWARD -> names[1]
            else -> names[random.nextInt(names.size)]
        }
        val entry = playAnimation(HEAD_TRACK, clip, true)
        entry?.mixDuration = getBlendDuration(clip)
        headNextSec = if (headVariation == HeadVariation.TARGET) 1f else 2f + random.nextFloat() * 4f
    }

    // ---------------------------------------------------------------- hand items

    private class Item(val name: String, val hand: Int, val slot: Int, val skin: String?, val scale: Float, val offset: Vector2, val angle: Float) {
        var actor: Actor? = null
    }

    private val items = LinkedHashMap<String, Item>()

    /**
     * Puts the actor named [name] (an item in the landscape, found now or once it is there) into
     * hand [hand] (0 left, 1 right): its spine is drawn in the hand slot, turned by [angleDeg]
     * and shifted by [offset] + [pivot].
     */
    fun attachItemToHand(
        hand: Int, layer: Int, name: String, skin: String? = null, scale: Float = 1f,
        offset: Vector2 = Vector2(), pivot: Vector2 = Vector2(), angleDeg: Float = 0f
    ) {
        items[name] = Item(name, hand, layer, skin, scale, offset.plus(pivot), angleDeg)
        updateItems()
    }

    private fun slotName(item: Item) = "hand_" + (if (item.hand == 0) "left" else "right")

    private fun updateItems() {
        for (item in items.values) {
            if (item.actor != null) continue
            val a = container.getChildByNameOrNullRecursive(item.name) as? Actor ?: continue
            val spine = a.spineObject ?: continue
            item.actor = a
            if (item.skin != null) spine.skeleton.setSkin(item.skin)
            a.isVisible = false
            getSpineObject().attachSkeletonToSlot(
                slotName(item), item.name, item.angle, item.scale, item.scale, 0f, 0f,
                item.offset.x, item.offset.y, 0f, false, spine
            )
        }
    }

    /** Takes item [name] out of the hand (nothing when it is not there). */
    fun removeItem(name: String) {
        val item = items.remove(name) ?: return
        if (item.actor != null) getSpineObject().removeSkeletonFromSlot(slotName(item))
    }

    /** True while an item is in a hand. */
    fun hasHandItems(): Boolean = items.isNotEmpty()
    fun hasHandItem(): Boolean = hasHandItems()
    fun isBusy(): Boolean = hasHandItems()

    /** Lights the spine for the actor's place again, dropping a tint laid over it. */
    fun applyColorTransform() {
        val ct = getSpineObject().requestColorTransform()
        actor.landscapeView.applyLighting(ct, actor.distanceMeters, "ground")
        getSpineObject().applyColorTransform()
    }

    /** Loops [anim] on item [name]'s spine at [timeScale]. */
    fun playItemAnimation(name: String, anim: String, timeScale: Float) {
        val spine = items[name]?.actor?.spineObject
            ?: (container.getChildByNameOrNullRecursive(name) as? Actor)?.spineObject ?: return
        spine.setAnimation(0, anim, true, false).timeScale = timeScale
    }

    /**
     * A hidden spine actor [name] ("[name].skel" in the character's asset folder) playing [anim],
     * added to the village; [onReady] runs once it is loaded.
     */
    fun loadSpineActor(name: String, anim: String, scale: Float, onReady: ((Actor) -> Unit)? = null): Actor =
        spawnVehicle(name, name, anim, scale, onReady)

    fun loadItem(name: String, anim: String, scale: Float, onReady: ((Actor) -> Unit)? = null) = loadSpineActor(name, anim, scale, onReady)
    fun loadActor(name: String, anim: String, scale: Float, onReady: ((Actor) -> Unit)? = null) = loadSpineActor(name, anim, scale, onReady)
    fun createSpineActor(name: String, anim: String, scale: Float, onReady: ((Actor) -> Unit)? = null) = loadSpineActor(name, anim, scale, onReady)
    fun createAnimatedActor(name: String, anim: String, scale: Float, onReady: ((Actor) -> Unit)? = null) = loadSpineActor(name, anim, scale, onReady)

    // ---------------------------------------------------------------- sounds

    private val timers = mutableListOf<SpineTimer>()

    fun createSound(file: String, loop: Boolean): SoundChannel {
        val ch = SoundChannel(file, loop)
        updateSound(ch)
        ch.play()
        return ch
    }

    /** Plays [ch] after [ms] of the actor's frames. */
    fun playSoundLater(ms: Long, ch: SoundChannel) {
        val timer = SpineTimer(ms)
        timer.addListener(object : SpineEvents.Listener {
            override fun onFinish(s: SpineEvents) {
                timers.remove(timer)
                playSound(ch)
            }
        })
        timers.add(timer)
        timer.start()
    }

    fun spineSoundTimer(ms: Long, file: String) = playSoundLater(ms, SoundChannel(file))
    fun playSoundDelayed(ms: Int, file: String) = playSoundLater(ms.toLong(), SoundChannel(file))

    private fun updateTimers(dt: Long) {
        for (t in timers.toList()) t.tick(dt)
    }

    override fun onRemove() {
        super.onRemove()
        for (t in timers.toList()) t.cancel()
        timers.clear()
        for (name in items.keys.toList()) removeItem(name)
    }

    companion object {
        const val DOOR_POINT = 2
        const val HEAD_TRACK = 2
    }
}
