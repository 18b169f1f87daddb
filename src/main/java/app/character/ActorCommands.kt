package app.character

import android.os.Handler
import android.os.Looper
import events.EventBus
import math.Vector2
import math.Vector3
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.gl.actor.BaseActor
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.SpineEvents
import sound.SoundChannel
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.random.Random

/**
 * The queued state machine every character runs on. A state is an id and an Int argument.
 * setState enters one now; the queue holds the (state, arg) pairs to come; state 3 takes the next
 * one, or, with the queue empty, asks the subclass (chooseNextAction, or the thinking function a
 * ThinkingPair set) and asks again each frame while nothing comes. Ids below 1000 are the base
 * commands (see [enterBaseState]); species classes use 1000..1999, their scripts 2000 up.
 *
 * Time: the actor's spine advances with the frames, at the time scale playAnimation gives each
 * entry; clips of the ignored set (getIgnoredAnimations) stand still there and advanceTrack steps
 * them. Walking moves the actor on the ground (x, z) towards nav graph points with a velocity
 * that eases to the current clip's move speed.
 *
 * Where a hook still has several names, they are links of one chain, so every override is
 * reached.
 */
abstract class ActorCommands(
    val id: String,
    actor: Actor,
    private val flags: Int = 0,
    private val parentScript: Any? = null
) : ActorScript(actor) {

    enum class SpeedMode { BY_SPEED, BY_ANIMATION }

    enum class Inertia { INERTIA, NO_INERTIA }

    /** A proximity watch: onAttached(this) fires once when the actor named [name] comes within [radius]. */
    open class AttachData(val name: String, val radius: Float = 100f) {
        var actor: Actor? = null
    }

    // ---------------------------------------------------------------- state

    private var stateIdValue = 0
    private var stateArgValue = 0
    private var stateTimeMs = 0L
    private var elapsedMs = 0L
    private var stateTimeLeftMs = 0L
    private val queue = ArrayDeque<Pair<Int, Int>>()
    private var thinkingFn: ((ActorCommands) -> Unit)? = null
    private val linked = mutableListOf<ActorCommands>()
    private var barrierKind = 0

    /** The pair thinking for this script (held for the owner, which drops it on its next think). */
    var thinking: app.thinking.ThinkingPair? = null
    var defaultMix: app.thinking.ThinkingPair?
        get() = thinking
        set(value) { thinking = value }

    @get:JvmName("stateProperty") @set:JvmName("stateProperty")
    var state: Int
        get() = stateIdValue
        set(value) { storeState(value) }
    @get:JvmName("subStateProperty") @set:JvmName("subStateProperty")
    var subState: Int
        get() = stateArgValue
        set(value) { stateArgValue = value }
    @get:JvmName("currentStateProperty") @set:JvmName("currentStateProperty")
    var currentState: Int
        get() = stateIdValue
        set(value) { storeState(value) }
    @get:JvmName("stateValueProperty") @set:JvmName("stateValueProperty")
    var stateValue: Int
        get() = stateArgValue
        set(value) { stateArgValue = value }
    val appearAnimIndex: Int get() = stateArgValue
    val phase: Int get() = stateIdValue

    /** The state arg seen as a counter (Artist's counter.value). */
    inner class Counter {
        var value: Int
            get() = stateArgValue
            set(v) { stateArgValue = v }
    }
    val counter = Counter()

    /** Records [value] as the current state id and restarts the state clock. */
    fun storeState(value: Int) {
        stateIdValue = value
        stateTimeMs = 0
    }

    fun getStateId(): Int = stateIdValue
    fun setStateId(value: Int) = storeState(value)
    fun getCurrentState(): Int = stateIdValue
    fun setCurrentState(value: Int) = storeState(value)
    fun currentState(): Int = stateIdValue
    fun getState(): Int = stateIdValue
    fun setStateCode(value: Int) = storeState(value)

    fun getStateArg(): Int = stateArgValue
    fun setStateArg(value: Int) { stateArgValue = value }
    fun getStateParam(): Int = stateArgValue
    fun setStateParam(value: Int) { stateArgValue = value }
    fun stateParam(): Int = stateArgValue
    fun storeStateParam(value: Int) { stateArgValue = value }
    fun onStateParam(value: Int) { stateArgValue = value }
    fun stateValue(): Int = stateArgValue
    fun setStateValue(value: Int) { stateArgValue = value }
    fun setCurrentStateArg(value: Int) { stateArgValue = value }
    fun getCurrentVariation(): Int = stateArgValue
    fun setCurrentVariation(value: Int) { stateArgValue = value }
    fun getSubStateId(): Int = stateArgValue
    fun setSubStateId(value: Int) { stateArgValue = value }
    fun stage(): Int = stateArgValue
    fun setStage(value: Int) { stateArgValue = value }

    fun isInStates(states: List<Int>): Boolean = stateIdValue in states

    /** Seconds in the current state. */
    fun getStateTime(): Float = stateTimeMs / 1000f
    fun isTimeUp(sec: Float): Boolean = getStateTime() >= sec

    /** Seconds since the script started. */
    fun getElapsedTime(): Float = elapsedMs / 1000f
    fun elapsedTime(): Float = getElapsedTime()
    fun sceneTime(): Float = getElapsedTime()
    fun getTime(): Float = getElapsedTime()

    /** A per-state countdown in ms for the subclass. */
    fun getStateTimeLeft(): Long = stateTimeLeftMs
    fun setStateTimeLeft(value: Long) { stateTimeLeftMs = value }
    var duration: Long
        get() = stateTimeLeftMs
        set(value) { stateTimeLeftMs = value }

    // ---------------------------------------------------------------- entering states

    /** Enters [state] now. Overridden as setState or changeState; both reach every override. */
    open fun setState(state: Int, arg: Int = 0) = changeState(state, arg)

    open fun changeState(state: Int, arg: Int = 0) = enterBaseState(state, arg)

    fun transitionTo(state: Int, arg: Int = 0) = setState(state, arg)
    fun requestState(state: Int, arg: Int = 0) = setState(state, arg)
    fun switchState(state: Int, arg: Int = 0) = setState(state, arg)

    // ---------------------------------------------------------------- the queue

    /** Appends (state, arg) to the queue. */
    fun queueState(state: Int, arg: Int = 0) {
        queue.addLast(Pair(state, arg))
    }

    fun hasQueuedStates(): Boolean = queue.isNotEmpty()
    fun addState(state: Int, arg: Int = 0) = queueState(state, arg)
    fun enqueueState(state: Int, arg: Int = 0) = queueState(state, arg)
    fun enqueue(state: Int, arg: Int = 0) = queueState(state, arg)
    fun queue(state: Int, arg: Int = 0) = queueState(state, arg)
    fun queueAction(state: Int, arg: Int = 0) = queueState(state, arg)
    fun queueCommand(state: Int, arg: Int = 0) = queueState(state, arg)
    fun addAction(state: Int, arg: Int = 0) = queueState(state, arg)
    fun addCommand(state: Int, arg: Int = 0) = queueState(state, arg)
    fun postCommand(state: Int, arg: Int = 0) = queueState(state, arg)
    fun sendCommand(state: Int, arg: Int = 0) = queueState(state, arg)

    /** Drops the queued pairs [pred] matches. */
    fun removeQueued(pred: (Pair<Int, Int>) -> Boolean) {
        queue.removeAll(pred)
    }

    fun removeActions(pred: (Pair<Int, Int>) -> Boolean) = removeQueued(pred)
    fun removeQueuedStates(pred: (Pair<Int, Int>) -> Boolean) = removeQueued(pred)
    fun removeStates(pred: (Pair<Int, Int>) -> Boolean) = removeQueued(pred)

    /** True when a queued pair matches [pred]. */
    fun hasQueued(pred: (Pair<Int, Int>) -> Boolean): Boolean = queue.any(pred)

    /** Drops every queued pair; the current state goes on. */
    fun clearQueue() = queue.clear()
    fun removeActions() = clearQueue()
    fun clearStates() = clearQueue()
    fun clearSchedule() = clearQueue()
    fun clearCommands() = clearQueue()
    fun stopActions() = clearQueue()

    /** Drops the queue and any walk, keeping the thinking function. */
    fun reset() {
        clearQueue()
        clearPath()
        barrierKind = 0
    }

    // ---------------------------------------------------------------- thinking pairs

    fun linkedScripts(): MutableList<ActorCommands> = linked

    /** Links this script and [other] both ways (a game of two: each waits for the other in its hold, 19). */
    fun linkWith(other: ActorCommands) {
        if (other !in linked) linked.add(other)
        if (this !in other.linked) other.linked.add(this)
    }

    /** A hold (19) ends once every running linked script holds too or stands idle; with none, only a setState ends it. */
    private fun holdReleased(): Boolean {
        val partners = linked.filter { it.isRunning }
        return partners.isNotEmpty() && partners.all { it.stateIdValue == 19 || (it.stateIdValue == 3 && it.queue.isEmpty()) }
    }

    /** While set, an empty queue at state 3 asks [fn] instead of chooseNextAction. */
    fun setThinking(fn: ((ActorCommands) -> Unit)?) {
        thinkingFn = fn
    }

    fun isThinking(fn: (ActorCommands) -> Unit): Boolean = thinkingFn == fn

    /**
     * Queues a barrier: 21 waits until every linked script waits at a barrier too, 20 does the
     * same and then ends the pair for this script (links and thinking dropped).
     */
    fun addTransition(kind: Int) = queueState(STATE_SYNC, kind)

    /** The actor, for the pair's depth order (worldZ). */
    val transform: Actor get() = actor

    // ---------------------------------------------------------------- the idle hook

    /** State 3 with an empty queue: the subclass queues what comes next. */
    open fun chooseNextAction() {}

    // ---------------------------------------------------------------- lifecycle

    /**
     * Start: onStart, then the start hook onInitialize (subclasses queue their opening states
     * there, then call super), the load hook, then the first state.
     */
    override fun doStart() {
        onStart()
        super.doStart()
        loadResources()
        if (isRunning) setState(3)
    }

    /** Called first at start. */
    open fun onStart() {}

    /** Load hook, after the start hook: extra actors of the script. */
    open fun loadResources() {}

    /** Every frame (ms). Subclasses override updateState and call super first. */
    override fun doTick(dt: Long) = updateState(dt)
    open fun updateState(dt: Long) = tickBase(dt)

    /** End hook: the script finished or was replaced. */
    open fun onRemove() {}

    override fun doDispose() {
        super.doDispose()
        onRemove()
        clearPath()
    }

    open fun getStateName(state: Int): String = stateName(state)

    open fun stateName(state: Int): String = when (state) {
        1 -> "WALK"
        3 -> "NEXT"
        4 -> "WAIT"
        5 -> "FINISH"
        6 -> "START_WALK"
        7 -> "STOP_WALK"
        8 -> "WALK_MODE"
        9 -> "RUN_MODE"
        11 -> "WALK_OFFSET"
        12 -> "OFFSET_X"
        13 -> "OFFSET_Z"
        14 -> "WALK_ROUTE"
        15 -> "WALK_ROUTE_OFFSET"
        17 -> "FLAG"
        18 -> "DOOR_WAIT"
        19 -> "HOLD"
        STATE_SYNC -> "SYNC"
        22 -> "WALK_OFFSET"
        500 -> "HOME_IN"
        501 -> "HOME_OUT"
        502 -> "TURN"
        else -> "STATE_$state"
    }

    // ---------------------------------------------------------------- base states

    /**
     * The base commands: 1 walk to point, 3 next, 4 wait arg ms, 5 finish, 6 start walking (clip),
     * 7 stop walking, 8 walk mode, 9 run mode, 11 and 22 walk to point + offset, 12/13 set the
     * offset's x/z, 14 walk the graph route to point, 15 the route to point + offset, 17 flag (its arg is not read),
     * 2 (stand) and 19 hold (until setState comes from outside), 21 barrier (addTransition).
     */
    protected open fun enterBaseState(state: Int, arg: Int) {
        storeState(state)
        stateArgValue = arg
        when (state) {
            3 -> next()
            4 -> stopMoving()
            5 -> finish()
            1 -> startWalk(listOf(point(arg)))
            11, 22 -> startWalk(listOf(point(arg).plus(takeOffset())))
            14 -> startWalk(routeTo(arg, Vector2()))
            15 -> startWalk(routeTo(arg, takeOffset()))
            6 -> {
                walkStopped = false
                playAnimation(0, "$moveType/start", false)
            }
            7 -> {
                walkStopped = true
                stopMoving()
                playAnimation(0, "$moveType/stop", false)
            }
            8 -> { moveType = "walk"; setState(3) }
            9 -> { if (allowRunValue) moveType = "run"; setState(3) }
            12 -> { offset.x = arg.toFloat(); setState(3) }
            13 -> { offset.y = arg.toFloat(); setState(3) }
            17 -> setState(3)
            2, 19 -> stopMoving()
            STATE_SYNC -> barrierKind = arg
            else -> setState(3)
        }
    }

    /** State 3: the next queued pair, else the thinking function or the idle hook. */
    private fun next() {
        val pair = queue.removeFirstOrNull()
        if (pair != null) {
            setState(pair.first, pair.second)
            return
        }
        val fn = thinkingFn
        if (fn != null) fn(this) else chooseNextAction()
        if (stateIdValue == 3 && isRunning) {
            val after = queue.removeFirstOrNull()
            if (after != null) setState(after.first, after.second)
        }
    }

    /** The visibility last seen; a change is posted as "appear" / "disappear" (sender: this script). */
    private var shown = false

    /** The base's part of each frame. */
    private fun tickBase(dt: Long) {
        if (actor.isVisible != shown) {
            shown = actor.isVisible
            eventBus.post(EventBus.Event(if (shown) "appear" else "disappear", this))
        }
        elapsedMs += dt
        stateTimeMs += dt
        val sec = dt / 1000f
        syncLinkedTracks()
        checkAttachments()
        thinking?.adjustDepth()
        when (stateIdValue) {
            3 -> next()
            4 -> if (stateTimeMs >= stateArgValue) setState(3)
            1, 11, 14, 15, 22 -> walk(sec)
            6 -> if (trackDone(0)) setState(3)
            7 -> if (trackDone(0)) setState(3)
            STATE_SYNC -> checkBarrier()
            19 -> if (holdReleased()) setState(3)
        }
        if (stateIdValue !in WALK_STATES) integrateVelocity(sec)
    }

    private fun trackDone(track: Int): Boolean {
        val e = tracks[track]
        return e == null || e.isComplete
    }

    private fun checkBarrier() {
        if (barrierKind == 0) return
        if (linked.any { it.barrierKind == 0 }) return
        val all = listOf(this) + linked.toList()
        for (s in all) s.releaseBarrier()
    }

    private fun releaseBarrier() {
        val kind = barrierKind
        barrierKind = 0
        if (kind == 20) {
            linked.clear()
            thinkingFn = null
        }
        setState(3)
    }

    // ---------------------------------------------------------------- start flags

    fun hasFlag(bit: Int): Boolean = flags and bit != 0
    fun hasOption(bit: Int) = hasFlag(bit)
    fun hasStartFlag(bit: Int) = hasFlag(bit)
    fun isFlagSet(bit: Int) = hasFlag(bit)
    fun isSpawnMode(bit: Int) = hasFlag(bit)
    val startFlags: Int get() = flags

    // ---------------------------------------------------------------- owner, bus, random, log

    /** The village part the actor lives in (found in the actor's landscape view). */
    val owner: ActorOwner by lazy { ActorOwner.of(actor) }

    @get:JvmName("eventBusProperty")
    val eventBus: EventBus get() = owner.actorBus
    fun getEventBus(): EventBus = eventBus
    fun eventBus(): EventBus = eventBus
    fun events(): EventBus = eventBus

    /** The owner's nav graph. */
    fun getNavGraph(): NavGraph = route ?: owner.actorNavGraph
    private var route: NavGraph? = null

    /** Limits the walks to [graph] (a route of the owner's graph). */
    fun setRoute(graph: NavGraph) { route = graph }
    @get:JvmName("navGraphProperty")
    val navGraph: NavGraph get() = getNavGraph()
    fun waypoints(): NavGraph = getNavGraph()
    fun getGeometry(): NavGraph = getNavGraph()
    fun getLocations(): NavGraph = getNavGraph()
    fun locations(): NavGraph = getNavGraph()
    fun getPoints(): NavGraph = getNavGraph()
    fun getPath(): NavGraph = getNavGraph()
    fun getRoute(): NavGraph = getNavGraph()
    fun getPositionTable(): NavGraph = getNavGraph()
    fun selector(): NavGraph = getNavGraph()
    @get:JvmName("pathProperty")
    val path: NavGraph get() = getNavGraph()

    val landscape: NavGraph get() = getNavGraph()

    /** The actor, under the names the subclasses use. */
    val display: Actor get() = actor
    val view: Actor get() = actor
    val body: Actor get() = actor
    val hostedActor: Actor get() = actor
    val displayObject: Actor get() = actor
    val target: Actor get() = actor
    val landscapeView: landscape.LandscapeView get() = actor.landscapeView
    /** The landscape view the actor is in (its "context"). */
    fun getContext(): landscape.LandscapeView = actor.landscapeView
    fun context(): landscape.LandscapeView = getContext()

    @get:JvmName("containerProperty")
    val container: Container get() = owner.actorContainer
    fun getContainer(): Container = container
    fun getLayer(): Container = container
    fun getRootContainer(): Container = container

    /** Draws the skeleton of the actor named [owner] in this skeleton's [slot] (the 8 floats: its placement). */
    fun attachProp(slot: String, name: String, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float, g: Float, h: Float, flag: Boolean, owner: String) {
        val spine = (container.getChildByNameOrNullRecursive(owner) as? Actor)?.spineObject ?: return
        getSpineObject().attachSkeletonToSlot(slot, name, a, b, c, d, e, f, g, h, flag, spine)
    }

    fun detachProp(owner: String, slot: String) = getSpineObject().removeSkeletonFromSlot(slot)

    fun addStick(slot: String, name: String, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float, g: Float, h: Float, flag: Boolean, owner: String) =
        attachProp(slot, name, a, b, c, d, e, f, g, h, flag, owner)
    fun setStickBone(owner: String, slot: String) = detachProp(owner, slot)

    /** Pans the channel with the actor's screen position and keeps it audible. */
    fun updateSound(ch: SoundChannel) {
        val w = actor.landscapeView.width
        ch.pan = if (w > 0f) ((actor.x / w) * 2f - 1f).coerceIn(-1f, 1f) else 0f
    }

    fun playSound(file: String) = playSound(SoundChannel(file))

    fun playSound(ch: SoundChannel) {
        updateSound(ch)
        ch.play()
    }

    /**
     * A hidden spine actor [name] ("[skeleton].skel" in this actor's asset folder) playing [anim],
     * added to the village; [onReady] runs once it is loaded.
     */
    fun spawnVehicle(name: String, skeleton: String, anim: String, scale: Float, onReady: ((Actor) -> Unit)? = null): Actor {
        val a = Actor(actor.landscapeView)
        a.name = name
        a.isVisible = false
        a.setAssetPath(actor.assetPath)
        a.setAtlasName(actor.atlasName)
        a.setSkeletons(arrayOf("$skeleton.skel"))
        a.setAnimationName(anim)
        a.scale = scale
        container.addChild(a)
        a.load { onReady?.invoke(it) }
        return a
    }
    fun root(): Container = container
    val stageView: Container get() = container

    @get:JvmName("randomProperty")
    val random: Random = Random.Default
    fun getRandom(): Random = random
    private val randomPickerValue by lazy { util.RandomGenerator(app.core.SeedProvider.current()) }
    fun getRandomPicker(): util.RandomGenerator = randomPickerValue
    fun random(): Random = random
    fun rng(): Random = random
    fun sceneRandom(): Random = random
    fun nextRandom(): Float = random.nextFloat()

    /** The ctor arg of a thinking owner or parent script, when given. */
    val parent: Any? get() = parentScript

    /** Traces the state changes (where the subclass logs them); on with DebugFlags.logStateChanges. */
    var isLogging = debug.DebugFlags.logStateChanges
    fun isLogEnabled(): Boolean = isLogging
    fun isLoggingEnabled() = isLogging
    val isLogged: Boolean get() = isLogging
    val isDebugMode: Boolean get() = isLogging
    fun isDebug() = isLogging
    fun isLoggable() = isLogging
    fun isTraceEnabled() = isLogging
    fun isDebugLogging() = isLogging

    /** The value a request event carries (receivers ignore it). */
    var eventScope = 0
    val handMode: Int get() = eventScope

    /** Posts [block] on the main thread (after the current callback returns). */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    protected fun post(block: () -> Unit) {
        handler.post { block() }
    }

    // ---------------------------------------------------------------- tuning

    /** Walk speed (slot b); 100 world units/s unless set: the dog and cow set 100, the horse keeps it. */
    private var speedValue = 100f
    private var runSpeedValue = 0f
    private var speedScaleValue = 1f
    private var speedFactorValue = 1f
    private var accelerationValue = 4f
    private var sizeValue = 0f
    private var stepRatioValue = 1f
    private var runDistanceValue = 0f
    private var minMoveDistanceValue = 0f
    private var turnThresholdValue = 0f
    private var endMarginValue = 0f
    private var allowRunValue = true
    private var inertiaValue = Inertia.INERTIA
    private var speedModeValue = SpeedMode.BY_SPEED
    private var idleWeightValue = 1f
    private var idleIntervalValue = 0f
    private var moveTimeToPauseValue = 0f
    private var runWeightValue = 1f
    private var runIntervalValue = 0f
    private var turnSpeedValue = 1f
    private var walkSpeedValue = 1f
    private var scaleFactorValue = 1f
    private var interactiveValue = true
    private var changeLockedValue = false
    private var playModeValue = 0
    private var renderModeValue = 0
    private var loopingValue = false
    private var timeScaleValue = 1f

    /** Walk speed: world units per second, or km/h when a size (px per meter) is set. */
    @get:JvmName("speedProperty") @set:JvmName("speedProperty")
    var speed: Float
        get() = speedValue
        set(v) { speedValue = v }
    @get:JvmName("speedScaleProperty") @set:JvmName("speedScaleProperty")
    var speedScale: Float
        get() = speedScaleValue
        set(v) { speedScaleValue = v }
    @get:JvmName("scaleFactorProperty") @set:JvmName("scaleFactorProperty")
    var scaleFactor: Float
        get() = scaleFactorValue
        set(v) { scaleFactorValue = v }
    @get:JvmName("walkSpeedProperty") @set:JvmName("walkSpeedProperty")
    var walkSpeed: Float
        get() = walkSpeedValue
        set(v) { walkSpeedValue = v }

    /** Radii given at init (stored). */
    var minRadius = 0f
    var stopRadius = 0f
    var slowRadius = 0f
    var walkAnimScale = 1f
    var runAnimScale = 1f
    var turnAnimScale = 1f
    var axisRotation = false

    val baseTimeScale: Float get() = walkSpeedValue

    fun setSize(v: Float) { sizeValue = v }
    fun setSpeed(v: Float) { speedValue = v }
    fun setMoveSpeed(v: Float) = setSpeed(v)
    fun setMetersScale(v: Float) = setSpeed(v)
    fun getBaseSpeed(): Float = baseSpeed
    fun baseSpeed(): Float = baseSpeed
    fun walkSpeed(): Float = baseSpeed
    fun getCruiseSpeed(): Float = speedValue
    fun setAcceleration(v: Float) { accelerationValue = v }
    fun walkAcceleration(): Float = accelerationValue
    fun stepDuration(): Float = accelerationValue
    fun setStepRatio(v: Float) { stepRatioValue = v }
    fun setHeight(v: Float) { minRadius = v }
    fun setWidth(v: Float) { stopRadius = v }
    fun setDepth(v: Float) { slowRadius = v }
    fun setRunSpeed(v: Float) { runSpeedValue = v }
    fun getRunSpeed(): Float = if (runSpeedValue > 0f) runSpeedValue else baseSpeed * 2f
    @get:JvmName("runSpeedProperty")
    val runSpeed: Float get() = runSpeedValue
    fun setRunDistance(v: Float) { runDistanceValue = v }
    fun setSpeedScale(v: Float) { speedScaleValue = v }
    fun getSpeedScale(): Float = speedScaleValue
    fun setScale(v: Float) = setSpeedScale(v)
    /** The clips' playback rate (Swimming cancels it with 1 / getScale()); setScale sets the speed scale. */
    fun getScale(): Float = getTimeScale()
    fun setSpeedFactor(v: Float) { speedFactorValue = v }
    open fun getSpeedFactor(): Float = speedFactorValue
    fun setSpeedMultiplier(v: Float) = setSpeedFactor(v)
    fun setWalkSpeed(v: Float) { walkSpeedValue = v }
    fun setWalkAnimationScale(v: Float) { walkAnimScale = v }
    fun setRunAnimationScale(v: Float) { runAnimScale = v }
    fun setTurnAnimationScale(v: Float) { turnAnimScale = v }
    fun setMinMoveDistance(v: Float) { minMoveDistanceValue = v }
    fun setTurnThreshold(v: Float) { turnThresholdValue = v }
    fun getTurnThreshold(): Float = turnThresholdValue
    fun setEndMargin(v: Float) { endMarginValue = v }
    fun setAllowRun(v: Boolean) { allowRunValue = v }
    fun setInertia(v: Inertia) { inertiaValue = v }
    fun setInertiaMode(v: Inertia) = setInertia(v)
    fun setSpeedMode(v: SpeedMode) { speedModeValue = v }
    fun setIdleWeight(v: Float) { idleWeightValue = v }
    fun setIdleInterval(v: Float) { idleIntervalValue = v }
    fun setMoveTimeToPause(v: Float) { moveTimeToPauseValue = v }
    fun setRunWeight(v: Float) { runWeightValue = v }
    fun setRunInterval(v: Float) { runIntervalValue = v }
    fun setTurnSpeed(v: Float) { turnSpeedValue = v }
    fun setScaleFactor(v: Float) { scaleFactorValue = v }
    fun setInteractive(v: Boolean) { interactiveValue = v }
    fun setChangeLocked(v: Boolean) { changeLockedValue = v }
    fun setPlayMode(v: Int) { playModeValue = v }
    fun setRenderMode(v: Int) { renderModeValue = v }
    fun setLooping(v: Boolean) { loopingValue = v }
    fun setTimeScale(v: Float) { timeScaleValue = v }

    /** Seconds to reach a new speed. */
    fun getAccelerationTime(): Float = if (accelerationValue > 0f) 1f / accelerationValue else 0f

    // ---------------------------------------------------------------- facing and position

    /** Facing: 1 towards -x, 2 towards +x. */
    @get:JvmName("directionProperty") @set:JvmName("directionProperty")
    var direction: Int
        get() = actor.direction
        set(value) { actor.direction = value }
    @get:JvmName("facingProperty") @set:JvmName("facingProperty")
    var facing: Int
        get() = direction
        set(value) { direction = value }
    val currentDirection: Int get() = direction
    /** The facing as a sign: -1 or +1. */
    val blend: Int get() = if (direction == 2) 1 else -1

    fun getDirection(): Int = direction
    fun setDirection(value: Int) { direction = value }
    fun direction(): Int = direction
    fun walkDirection(): Int = direction
    fun getFacing(): Int = direction
    fun setFacing(value: Int) { direction = value }
    fun getMoveDirection(): Int = direction
    fun setMoveDirection(value: Int) { direction = value }
    fun setStartDir(value: Int) { direction = value }
    fun getTurnDir(): Int = direction

    /** Pushes the facing to the skeleton now. */
    fun applyDirection() { actor.direction = direction }
    fun applyFacing() = applyDirection()

    /** Puts the skeleton back in its setup pose, as a turn or a jump to a new place starts. */
    fun resetPose() = getSpineObject().skeleton.setToSetupPose()

    /** Ground position (x, z), a copy. */
    fun currentPosition(): Vector2 = actor.worldPositionXZ
    val currentPosition: Vector2 get() = currentPosition()
    fun currentPoint(): Vector2 = currentPosition()
    fun getPositionXZ(): Vector2 = currentPosition()
    fun getPosition(): Vector2 = currentPosition()
    @get:JvmName("positionProperty")
    val position: Vector2 get() = currentPosition()
    val worldPosition: Vector2 get() = currentPosition()
    fun pathOrigin(): Vector2 = currentPosition()
    fun getGroundPosition(): Vector2 = toGroundCoords(currentPosition())

    /** Ground coordinates of a world (x, z): the screen x at that depth, and z. */
    fun toGroundCoords(v: Vector2): Vector2 {
        val p = actor.landscapeView.projector
        return Vector2(p.projectX(v.x, v.y), v.y)
    }

    fun toLocalSpace(v: Vector2): Vector2 = toGroundCoords(v)

    /** A world (x, 0, z) for a ground (x, z). */
    fun toPosition(v: Vector2): Vector3 {
        val p = actor.landscapeView.projector
        val x = (v.x - p.camera.cameraY) / p.scaleAt(v.y) - p.camera.cameraX + p.camera.cameraY
        return Vector3(x, 0f, v.y)
    }

    /** Moves the actor by [v] (x, y, z). */
    fun applyOffset(v: Vector3) {
        val c = v.components
        actor.worldX += c[0]
        actor.worldY += c[1]
        actor.worldZ += c[2]
    }

    /** The waypoint last reached by a walk state (before any: the one nearest to where the actor stands). */
    private var locationIndex = -1
    fun getLocationIndex(): Int = if (locationIndex >= 0) locationIndex else getNavGraph().findNearestPoint(currentPosition(), getNavGraph().ids)
    fun setLocationIndex(value: Int) { locationIndex = value }
    fun getLocation(): Int = getLocationIndex()

    /** The ids a roaming animal walks between. */
    var positionIds: List<Int> = emptyList()
    fun setSpawn(ids: List<Int>) { positionIds = ids }

    /** The pending offset that 12/13 set and the next 11/15/22 walk adds. */
    @get:JvmName("offsetProperty")
    val offset = Vector2()
    fun offset(): Vector2 = offset
    fun getOffset(): Vector2 = offset

    private fun takeOffset(): Vector2 {
        val o = offset.copy()
        offset.x = 0f
        offset.y = 0f
        return o
    }

    private fun point(id: Int): Vector2 = getNavGraph().node(id).position()

    /** The route's points from the nearest waypoint to [id], the last shifted by [shift]. */
    private fun routeTo(id: Int, shift: Vector2): List<Vector2> {
        val graph = getNavGraph()
        val start = graph.findNearestPoint(currentPosition(), graph.ids)
        val ids = graph.findPath(start, id)
        val points = ids.map { graph.node(it).position() }.toMutableList()
        points[points.size - 1] = points.last().plus(shift)
        return points
    }

    // ---------------------------------------------------------------- velocity

    private val velocity = Vector3(0f, 0f, 0f)

    /** The live velocity (x, y, z) in world units per second. */
    fun getVelocity(): Vector3 = velocity
    fun setVelocity(v: Vector3) {
        val c = v.components
        velocity.components[0] = c[0]
        velocity.components[1] = c[1]
        velocity.components[2] = c[2]
    }

    fun setVelocityValue(v: Vector3) = setVelocity(v)

    /** Eases the ground velocity (x, z) towards [target] over [time] seconds. */
    fun dampVelocity(target: Vector2, time: Float, dtSec: Float) {
        val k = if (time <= 0f) 1f else 1f - exp(-dtSec / time)
        val c = velocity.components
        c[0] += (target.x - c[0]) * k
        c[2] += (target.y - c[2]) * k
    }

    fun dampVelocity2d(target: Vector2, time: Float, dtSec: Float) = dampVelocity(target, time, dtSec)
    fun applyMotion(target: Vector2, time: Float, dtSec: Float) = dampVelocity(target, time, dtSec)
    fun moveToward(target: Vector2, time: Float, dtSec: Float) = dampVelocity(target, time, dtSec)
    fun accelerateTo(target: Vector2, time: Float, dtSec: Float) = dampVelocity(target, time, dtSec)
    fun updateMovement(target: Vector2, time: Float, dtSec: Float) = dampVelocity(target, time, dtSec)
    fun moveBy(target: Vector2, time: Float, dtSec: Float) = dampVelocity(target, time, dtSec)

    /** Eases the full velocity towards [target] over [time] seconds. */
    fun dampVelocity3d(target: Vector3, time: Float, dtSec: Float) {
        val k = if (time <= 0f) 1f else 1f - exp(-dtSec / time)
        val c = velocity.components
        val t = target.components
        for (i in 0..2) c[i] += (t[i] - c[i]) * k
    }

    private fun integrateVelocity(sec: Float) {
        val c = velocity.components
        if (c[0] == 0f && c[1] == 0f && c[2] == 0f) return
        actor.worldX += c[0] * sec
        actor.worldY += c[1] * sec
        actor.worldZ += c[2] * sec
    }

    private fun stopMoving() {
        val c = velocity.components
        c[0] = 0f; c[1] = 0f; c[2] = 0f
    }

    /** Stops the motion where the actor is (the script goes on). */
    override fun stop() {
        clearPath()
        stopMoving()
    }

    fun stopMove() = stop()
    fun stopRun() { moveType = "walk" }
    fun startRun() { if (allowRunValue) moveType = "run" }
    fun resetRun() = startRun()
    fun startMove() { walkStopped = false }
    fun setWalkMode() { moveType = "walk" }
    fun setRunMode() = startRun()

    /** Current ground speed. */
    val motion = Motion()
    fun motion(): Motion = motion
    inner class Motion {
        fun speed(): Float = kotlin.math.sqrt(velocity.components[0] * velocity.components[0] + velocity.components[2] * velocity.components[2])
    }

    // ---------------------------------------------------------------- walking

    /** "walk" or "run": the prefix of the locomotion clips. */
    @get:JvmName("moveTypeProperty") @set:JvmName("moveTypeProperty")
    var moveType = "walk"
    var prefix: String get() = moveType; set(v) { moveType = v }
    @get:JvmName("animPrefixProperty") @set:JvmName("animPrefixProperty")
    var animPrefix: String get() = moveType; set(v) { moveType = v }
    val currentAnimationName: String get() = moveType
    val currentName: String get() = moveType
    fun getMoveType(): String = moveType
    fun getMoveAnimPrefix(): String = moveType
    fun getAnimPrefix(): String = moveType
    fun getCurrentAnimation(): String = moveType

    private val walkPath = ArrayDeque<Vector2>()
    private var walkStopped = false
    private var turning: SpineTrackEntry? = null
    private var arrivalCallback: (() -> Unit)? = null
    private var homeWalk = false

    /** True while a walk is pending; setting false drops it. */
    var moving: Boolean
        get() = walkPath.isNotEmpty()
        set(value) { if (!value) clearPath() }

    /** Starts walking through [points]; state 3 follows the arrival. */
    private fun startWalk(points: List<Vector2>) {
        walkPath.clear()
        walkPath.addAll(points)
        actor.isVisible = true
        turning = null
    }

    /** Drops the pending walk. */
    fun clearPath() {
        walkPath.clear()
        turning = null
    }

    /** Stops walking where the actor is. */
    fun stopWalking() {
        clearPath()
        stopMoving()
        homeWalk = false
        arrivalCallback = null
    }

    fun stopMovement() = stopWalking()

    /** Walks to nav point [id] (as state 1); false when there is nothing to walk. */
    fun startWalkTo(id: Int): Boolean {
        val target = point(id)
        if (target.distance(currentPosition()) < 1f) return false
        startWalk(listOf(target))
        return true
    }

    fun startWalk(id: Int): Boolean = startWalkTo(id)

    /** Queues walk steps (state 1) along the graph from the nearest waypoint to [id]; the count queued. */
    fun walkToPoint(id: Int): Int {
        val graph = getNavGraph()
        val start = graph.findNearestPoint(currentPosition(), graph.ids)
        if (start == id && graph.node(id).position().distance(currentPosition()) < 1f) return 0
        val ids = graph.findPath(start, id).let { if (it.first() == start && graph.node(start).position().distance(currentPosition()) < 1f) it.drop(1) else it }
        for (i in ids) queueState(1, i)
        return ids.size
    }

    /** Walks toward waypoint [id] from a subclass's own state, as base state 1 does. */
    fun moveToPoint(state: Int, id: Int, dtSec: Float) {
        val p = getNavGraph().node(id).position()
        if (walkPath.lastOrNull()?.let { it.distance(p) < 1f } != true) startWalk(listOf(p))
        walk(dtSec)
    }

    /** Queues the walk steps from waypoint [from] to [to] (the start point excluded). */
    fun queueRoute(from: Int, to: Int) {
        for (i in getNavGraph().findPath(from, to).drop(1)) queueState(1, i)
    }

    fun setTransition(from: Int, to: Int) = queueRoute(from, to)

    /** Walks straight to [target] (x, z); [onArrive] runs on arrival instead of state 3. */
    fun setWalkTarget(target: Vector2, onArrive: (() -> Unit)? = null) {
        startWalk(listOf(target))
        arrivalCallback = onArrive
    }

    /**
     * The last step into the house: turns with the rotation clip of [walkAnim] and runs [onArrive]
     * when the turn is done (at once with none).
     */
    fun walkHome(inPlace: Boolean, walkAnim: String, onArrive: () -> Unit) {
        val rot = resolveWalkAnim(walkAnim, inPlace)
        val entry = if (rot != null) playAnimation(0, rot, false) else null
        if (entry == null) {
            onArrive()
            return
        }
        homeWalk = true
        entry.runOnComplete {
            if (homeWalk) {
                homeWalk = false
                onArrive()
            }
        }
    }

    /** True while walkHome's turn plays. */
    protected val isWalkingHome: Boolean get() = homeWalk

    /** Moves towards the first point of the walk; the turn clip plays first when the facing must change. */
    private fun walk(sec: Float) {
        val t = turning
        if (t != null) {
            if (!t.isComplete) return
            turning = null
            direction = if (direction == 1) 2 else 1
        }
        val target = walkPath.firstOrNull()
        if (target == null) {
            arrive()
            return
        }
        val pos = currentPosition()
        val dx = target.x - pos.x
        val dz = target.y - pos.y
        val dist = kotlin.math.sqrt(dx * dx + dz * dz)
        if (dist < 0.5f) {
            actor.setWorldPositionXZ(target)
            walkPath.removeFirst()
            if (walkPath.isEmpty()) arrive()
            return
        }
        val want = if (dx > 0.5f) 2 else if (dx < -0.5f) 1 else direction
        if (want != direction) {
            val current = trackNames[0]
            val clips = getTurnAnim(current, current) ?: resolveWalkAnim(current, !isWalkClip(current))?.let { arrayOf(it) }
            stopMoving()
            if (clips == null) {
                direction = want
            } else {
                var entry: SpineTrackEntry? = null
                for ((i, c) in clips.withIndex()) entry = playAnimation(0, c, false, i > 0) ?: entry
                if (entry == null) direction = want else turning = entry
                return
            }
        }
        val clip = getAnimationName(abs(dz), dz > 0f)
        if (clip != trackNames[0]) {
            val transit = getTransitionAnim(trackNames[0], dz > 0f)
            if (transit != null && isWalkClip(trackNames[0])) playAnimation(0, transit, false)
            playAnimation(0, clip, true, transit != null)
        }
        val moveSpeed = max(0f, getMoveSpeed())
        val vx = dx / dist * moveSpeed
        val vz = dz / dist * moveSpeed
        if (inertiaValue == Inertia.NO_INERTIA) {
            velocity.components[0] = vx
            velocity.components[2] = vz
        } else {
            dampVelocity(Vector2(vx, vz), getAccelerationTime(), sec)
        }
        val c = velocity.components
        val stepLen = kotlin.math.sqrt(c[0] * c[0] + c[2] * c[2]) * sec
        if (stepLen >= dist) {
            actor.setWorldPositionXZ(target)
            walkPath.removeFirst()
            if (walkPath.isEmpty()) arrive()
        } else {
            actor.worldX += c[0] * sec
            actor.worldZ += c[2] * sec
        }
    }

    private fun isWalkClip(name: String): Boolean = name.startsWith("walk/") || name.startsWith("run/")

    private fun arrive() {
        if (stateIdValue in WALK_STATES) locationIndex = stateArgValue
        walkPath.clear()
        stopMoving()
        val cb = arrivalCallback
        arrivalCallback = null
        if (cb != null) cb() else setState(3)
    }

    /** World speed of a walk or run clip on track 0 ("walk/0", an activity's "artist/walk"; 0 for other clips). */
    private fun clipMoveSpeed(): Float {
        val name = tracks[0]?.animationName ?: return 0f
        val walk = baseSpeed
        return when {
            name.startsWith("run/") -> getRunSpeed() * speedScaleValue
            name.contains("walk") && !name.endsWith("/turn") -> walk * speedScaleValue * speedFactorValue
            else -> 0f
        }
    }

    /** Ground speed the clip on track 0 moves at; subclasses override it for their own clips. */
    open fun getMoveSpeed(): Float = clipMoveSpeed()
    /** Overridable speed (RoadCrossing); the walk speed by default. */
    open fun getSpeed(): Float = baseSpeed * speedScale

    /**
     * Walk speed in world units per second: [speed] (km/h when a size is set). BY_ANIMATION actors
     * move with their clips' root motion, which the placeholder clips lack: ROOT_SPEED.
     */
    @get:JvmName("baseSpeedProperty")
    val baseSpeed: Float
        get() = if (speedModeValue == SpeedMode.BY_ANIMATION) ROOT_SPEED else if (sizeValue > 0f) speedValue / 3.6f * sizeValue * 1.5625f else speedValue

    /** The walk clip for a step with depth change [depth] (away from the camera when [away]). */
    open fun getAnimationName(depth: Float, away: Boolean): String = chooseAnimation(depth, away) ?: getWalkAnimation(depth, away)
    open fun chooseAnimation(z: Float, tryChoose: Boolean): String? = getWalkAnimation(z, tryChoose)
    /** Cow, dog and horse walk "walk/default" (or "run/default"); the cat has clips by depth too. */
    open fun getWalkAnimation(depth: Float, away: Boolean): String = when {
        speedModeValue != SpeedMode.BY_ANIMATION -> "$moveType/default"
        else -> moveType + if (depth < 20f) "/0" else if (away) "/45" else "/from_45"
    }

    /** Clips played to turn around from [cur]; null when there is no turn clip. */
    open fun getTurnAnim(cur: String, next: String): Array<String>? = null

    /** A clip between walk clip [walkAnim] and its mirror ([toInverted]); null for none. */
    open fun getTransitionAnim(walkAnim: String, toInverted: Boolean): String? = null

    /** The rotation clip that turns the character from [walkAnim] ([inPlace]: standing). Chain. */
    protected open fun resolveWalkAnim(walkAnim: String, inPlace: Boolean): String? = getRotationAnimation(walkAnim, inPlace)
    open fun getRotationAnimation(walkAnim: String, teleport: Boolean): String? = getWalkRotation(walkAnim, teleport)
    open fun getWalkRotation(walkAnim: String, z: Boolean): String? = pickWalkAnimation(walkAnim, z)
    open fun pickWalkAnimation(walkAnim: String, repeat: Boolean): String? = resolveAnimation(walkAnim, repeat)
    open fun resolveAnimation(walkAnim: String, flag: Boolean): String? = null

    /** Keeps the actor at least its stop radius away from [nearbyActors] (seated side by side). */
    val nearbyActors: MutableList<Actor> = mutableListOf()

    fun separateNearby(dtSec: Float) {
        val gap = if (stopRadius > 0f) stopRadius else 10f
        for (other in nearbyActors) {
            val dx = actor.worldX - other.worldX
            if (abs(dx) >= gap || abs(actor.worldZ - other.worldZ) > gap) continue
            val push = (gap - abs(dx)) * (1f - exp(-dtSec * 4f))
            actor.worldX += if (dx >= 0f) push else -push
        }
    }

    // ---------------------------------------------------------------- proximity watches

    private val attachments = mutableListOf<AttachData>()

    /** Watches for the actor named [data].name within [data].radius; onAttached fires once. */
    fun addAttachment(data: AttachData) {
        attachments.add(data)
    }

    fun addCollisionWatch(data: FirstAnimator.Data) = addAttachment(data)

    open fun onAttached(data: AttachData) {
        if (data is FirstAnimator.Data) onActorCollided(data)
    }

    open fun onActorCollided(data: FirstAnimator.Data) {}

    private fun checkAttachments() {
        if (attachments.isEmpty()) return
        for (data in attachments.toList()) {
            val other = container.getChildByNameOrNullRecursive(data.name) as? Actor ?: continue
            if (other === actor || !other.isVisible) continue
            if (other.worldPositionXZ.distance(currentPosition()) <= data.radius) {
                attachments.remove(data)
                data.actor = other
                onAttached(data)
            }
        }
    }

    // ---------------------------------------------------------------- animation

    /** The actor's spine. */
    fun getSpineObject(): SpineObject = actor.spineObject
    val spineObject: SpineObject
        @JvmName("spineObjectProperty") get() = actor.spineObject
    fun spineObject(): SpineObject = getSpineObject()
    val spine: SpineObject
        @JvmName("spineProperty") get() = getSpineObject()
    fun spine(): SpineObject = getSpineObject()
    fun sprite(): SpineObject = getSpineObject()
    fun characterSpine(): SpineObject = getSpineObject()
    fun skeleton(): SpineObject = getSpineObject()
    fun getSkeleton(): SpineObject = getSpineObject()

    /** The entry playing on each track (as this script played it). */
    val tracks: Array<SpineTrackEntry?> = arrayOfNulls(TRACKS)
    /** The clip name on each track ("" for none); blank one to make the same clip restart. */
    val trackNames: Array<String> = Array(TRACKS) { "" }
    val trackAnimations: Array<String> get() = trackNames
    @get:JvmName("trackEntriesProperty")
    val trackEntries: Array<SpineTrackEntry?> get() = tracks

    fun currentEntries(): Array<SpineTrackEntry?> = tracks
    fun getTrackEntries(): Array<SpineTrackEntry?> = tracks
    fun trackEntries(): Array<SpineTrackEntry?> = tracks
    fun tracks(): Array<SpineTrackEntry?> = tracks
    fun currentAnims(): Array<String> = trackNames
    fun getCurrentAnimNames(): Array<String> = trackNames
    fun currentAnimations(): Array<String> = trackNames
    fun trackAnimationNames(): Array<String> = trackNames
    fun getTrackAnims(): Array<String> = trackNames
    fun getAnimationNames(): Array<String> = trackNames
    fun animationNames(): Array<String> = trackNames
    fun getCurrentAnimations(): Array<String> = trackNames

    private val manualScale = FloatArray(TRACKS)
    private val pairs = mutableListOf<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /** Entry pairs: the second (a door's, an extra actor's) follows the first's track time. */
    fun linkedTracks(): MutableList<Pair<SpineTrackEntry, SpineTrackEntry>> = pairs
    fun getTrackPairs(): MutableList<Pair<SpineTrackEntry, SpineTrackEntry>> = pairs

    private fun syncLinkedTracks() {
        for ((a, b) in pairs) b.trackTime = a.trackTime
    }

    /**
     * Plays [name] on [track] of the actor's spine ([add]: after the current entry; [reverse]:
     * backwards). The mix comes from getMixDuration (0 when reversed), the time scale is
     * [timeScale] or getAnimationSpeed() × the clip's scale. A clip that is already playing and
     * not complete is left alone. Null when the skeleton lacks the clip. Goes through startTrack,
     * so an override of either name is reached.
     */
    open fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        add: Boolean = false,
        reverse: Boolean = false,
        timeScale: Float = Float.NaN
    ): SpineTrackEntry? = startTrack(track, name, loop, add, reverse, timeScale)

    private fun playClip(track: Int, name: String, loop: Boolean, add: Boolean, reverse: Boolean, timeScale: Float): SpineTrackEntry? {
        val spine = getSpineObject()
        val current = tracks[track]
        if (!add && name == trackNames[track] && current != null && (current.isLoop || !current.isComplete)) {
            return current
        }
        if (!spine.state.hasAnimation(name)) return null
        val prev = trackNames[track]
        val entry = spine.setAnimation(track, name, loop, add)
        if (entry.isNull) return null
        val scale = if (timeScale.isNaN()) getAnimationSpeed() * timeScaleValue * getTrackTimeScale(track, name) else timeScale
        if (name in getIgnoredAnimations()) {
            manualScale[track] = scale
            entry.timeScale = 0f
        } else {
            manualScale[track] = 0f
            entry.timeScale = scale
        }
        entry.mixDuration = if (reverse) 0f else getMixDuration(prev, name)
        if (reverse) entry.isReverse = true
        tracks[track] = entry
        trackNames[track] = name
        return entry
    }

    fun setAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false, reverse: Boolean = false, timeScale: Float = Float.NaN) =
        playAnimation(track, name, loop, add, reverse, timeScale)
    fun playTrack(track: Int, name: String, loop: Boolean, add: Boolean = false, reverse: Boolean = false, timeScale: Float = Float.NaN) =
        playAnimation(track, name, loop, add, reverse, timeScale)
    fun startAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false, reverse: Boolean = false, timeScale: Float = Float.NaN) =
        playAnimation(track, name, loop, add, reverse, timeScale)
    fun startTrackAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false, reverse: Boolean = false, timeScale: Float = Float.NaN) =
        playAnimation(track, name, loop, add, reverse, timeScale)

    /** Cow's name for playAnimation; both reach the overrides. */
    open fun startTrack(track: Int, name: String, loop: Boolean, interrupt: Boolean = false, reset: Boolean = false, mix: Float = Float.NaN): SpineTrackEntry? =
        playClip(track, name, loop, interrupt, reset, mix)

    /** Fades [track] out to empty over [mix] seconds. */
    fun setTrackMix(track: Int, mix: Float = 0.2f) {
        getSpineObject().state.clearTrack(track)
        tracks[track] = null
        trackNames[track] = ""
    }

    /** Empties every track. */
    fun clearTracks() {
        getSpineObject().state.clearTracks()
        for (i in 0 until TRACKS) {
            tracks[i] = null
            trackNames[i] = ""
        }
    }

    fun resetAnimation() = clearTracks()

    /** After the spine's skeleton was replaced: the entries of the old one are forgotten. */
    open fun onSkeletonLoaded() {
        for (i in 0 until TRACKS) {
            tracks[i] = null
            trackNames[i] = ""
        }
    }

    fun applySkeleton() = onSkeletonLoaded()

    /**
     * Waits on [track]: a clip of the ignored set is stepped by [dtSec] here; once the entry is
     * complete (or gone) [onComplete] runs and the state ends (state 3).
     */
    fun advanceTrack(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) {
        val e = tracks[track]
        if (e != null && manualScale[track] != 0f && !e.isComplete) e.trackTime = e.trackTime + dtSec * manualScale[track]
        if (e == null || e.isComplete) {
            onComplete?.invoke()
            setState(3)
        }
    }

    fun updateTrack(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) = advanceTrack(track, dtSec, onComplete)
    fun updateTrackThen(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) = advanceTrack(track, dtSec, onComplete)
    fun updateTrackOnce(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) = advanceTrack(track, dtSec, onComplete)
    fun advanceAnimation(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) = advanceTrack(track, dtSec, onComplete)
    fun advance(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) = advanceTrack(track, dtSec, onComplete)
    fun advanceTrackThen(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) = advanceTrack(track, dtSec, onComplete)
    fun tickCommand(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) = advanceTrack(track, dtSec, onComplete)
    fun scheduleAction(track: Int, dtSec: Float, onComplete: (() -> Unit)? = null) = advanceTrack(track, dtSec, onComplete)

    /** Ends the state (state 3) once [step] returns true. */
    fun updateTimer(dtSec: Float, step: () -> Boolean) {
        if (step()) setState(3)
    }

    fun updateTimed(dtSec: Float, step: () -> Boolean) = updateTimer(dtSec, step)

    /** Crossfade seconds from [cur] to [next]. */
    open fun getMixDuration(cur: String, next: String): Float = if (cur.isEmpty()) 0f else currentMixTime

    /** Crossfade seconds out of the clip playing now: getMixDuration's default. */
    open val currentMixTime: Float get() = DEFAULT_MIX

    /** The artist's walk mix is hideTime × endMargin. */
    var hideTime = 0f
    @get:JvmName("endMarginProperty") @set:JvmName("endMarginProperty")
    var endMargin: Float
        get() = endMarginValue
        set(v) { endMarginValue = v }

    /** Global playback rate of the actor's clips. */
    open fun getAnimationSpeed(): Float = 1f
    fun getTimeScale(): Float = getAnimationSpeed() * timeScaleValue
    fun timeFactor(): Float = getTimeScale()
    fun animationTimeScale(): Float = getTimeScale()
    fun timeScale(): Float = getTimeScale()

    /** Clips of these names stand still in the spine; the subclass steps them with advanceTrack. */
    open fun getIgnoredAnimations(): Set<String> = emptySet()

    /** The per-clip time scale; subclasses override it for their own clips. */
    open fun getTrackTimeScale(track: Int, name: String): Float = when {
        name.endsWith("/turn") -> turnAnimScale
        name.startsWith("run/") -> runAnimScale
        name.startsWith("walk/") -> walkAnimScale
        else -> 1f
    }

    /** Locomotion clip playback rate (cat). */
    fun getAnimSpeed(): Float = walkSpeedValue

    /** Degrees of a walk clip's direction: 45 for "/45", -45 for "/from_45", 0 for others. */
    fun getAnimDirectionAngle(name: String): Int = when {
        name.endsWith("/from_45") -> -45
        name.endsWith("/45") -> 45
        else -> 0
    }

    /** The turn clips of both gaits. */
    fun getTurnAnimsSet(): Set<String> = setOf("walk/turn", "run/turn")

    /** False while the script keeps taps off its actor (setInteractive). */
    fun isInteractive(): Boolean = interactiveValue

    companion object {
        const val TRACKS = 8
        const val STATE_SYNC = 21
        const val DEFAULT_MIX = 0.2f
        const val ROOT_SPEED = 50f
        private val WALK_STATES = setOf(1, 11, 14, 15, 22)
    }
}
